/*
 * Logs the text sent to and received from each chronograph to Android's log under one tag, so a
 * whole exchange can be read back with a single logcat filter.
 */
package com.telledor.chronograph.util

import android.util.Log

object BleLogger {
    private const val TAG = "BleTraffic"

    fun logTx(deviceName: String, address: String, text: String) {
        Log.d(TAG, "TX $deviceName ($address): ${text.trim()}")
    }

    fun logRx(deviceName: String, address: String, text: String) {
        Log.d(TAG, "RX $deviceName ($address): ${text.trim()}")
    }
}
