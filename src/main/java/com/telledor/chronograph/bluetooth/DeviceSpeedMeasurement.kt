/*
 * Pairs one speed reading with its device's address and name.
 */
package com.telledor.chronograph.bluetooth

data class DeviceSpeedMeasurement(
    val deviceAddress: String,
    val deviceName: String,
    val speedMs: Float
)
