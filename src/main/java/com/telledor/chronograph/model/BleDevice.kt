/*
 * Bluetooth device entry pairing display fields with the platform BluetoothDevice; a new rssi or
 * connection state means building a copy.
 */
package com.telledor.chronograph.model

import android.bluetooth.BluetoothDevice

data class BleDevice(
    val name: String,
    val address: String,
    val rssi: Int = 0,
    val isBonded: Boolean = false,
    val device: BluetoothDevice,
    val connectionState: BleConnectionState = BleConnectionState.DISCONNECTED
)
