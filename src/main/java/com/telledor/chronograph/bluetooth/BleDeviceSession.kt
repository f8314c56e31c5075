/*
 * Holds the state of one GATT connection and sends text to the device over its write
 * characteristic. Other code sets and reads the characteristics, buffer, handshake job and flags
 * as plain mutable fields. writeData needs txCharacteristic to be assigned first, and returns
 * false without writing until it is.
 */
package com.telledor.chronograph.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import android.util.Log
import com.telledor.chronograph.model.BleConnectionState
import com.telledor.chronograph.model.BleDevice
import com.telledor.chronograph.util.BleLogger
import kotlinx.coroutines.Job
import java.nio.charset.StandardCharsets

class BleDeviceSession(
    var device: BleDevice,
    val gatt: BluetoothGatt
) {
    var txCharacteristic: BluetoothGattCharacteristic? = null
    var rxCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Collects incoming text across notifications, so ChronographProtocol.extractFrames can remove
     * complete frames and leave partial ones for later.
     */
    val rxBuffer = StringBuilder()
    var handshakeJob: Job? = null
    var isHandshakeReady: Boolean = false
    var isDiscoveringServices: Boolean = false
    var batteryPercent: Int = 100
    var connectionState: BleConnectionState = BleConnectionState.CONNECTING
    var discoveredServices: List<String> = emptyList()

    fun writeData(text: String): Boolean {
        // The text is logged before the null check, so it is logged even when nothing is sent.
        BleLogger.logTx(device.name, device.address, text)
        
        val tx = txCharacteristic ?: return false
        val bytes = text.toByteArray(StandardCharsets.UTF_8)
        
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // No-response writes are used whenever the characteristic advertises them, and
                // acknowledged writes otherwise.
                val writeType = if (tx.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                } else {
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                }
                // On Android 13 and later the call returns a status code, so only GATT_SUCCESS
                // counts as sent.
                gatt.writeCharacteristic(tx, bytes, writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                tx.value = bytes
                @Suppress("DEPRECATION")
                tx.writeType = if (tx.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                } else {
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                }
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(tx)
            }
        } catch (e: Exception) {
            Log.e("BleDeviceSession", "Write data error on ${device.address}", e)
            false
        }
    }
}
