/*
 * Link states for a Bluetooth device, including the transitional connecting and disconnecting
 * steps.
 */
package com.telledor.chronograph.model

enum class BleConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
