/*
 * Describes one chronograph shot, with speed in two units and energy figures.
 */
package com.telledor.chronograph.model

/**
 * roundsPerSec and distanceFt default to zero, the device fields to empty text, and timestamp to
 * the moment of construction.
 */
data class ChronographRecord(
    val id: Int,
    val speedMs: Float,          // 米/秒
    val speedFps: Float,         // 英尺/秒
    val energyJ: Float,          // 焦耳
    val energyDensityJcm2: Float, // 焦耳/平方厘米
    val roundsPerSec: Float = 0f,
    val distanceFt: Float = 0f,
    val deviceAddress: String = "",
    val deviceName: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
