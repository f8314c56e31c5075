/*
 * Defines the chronograph's BLE identifiers and its text protocol, where each frame is a JSON
 * object that usually starts with "@" and ends with CRLF. Incoming text builds up in a
 * StringBuilder, and extractFrames removes the complete frames from it while leaving partial data
 * for the next call. parseFrame then turns each frame into a ProtocolPacket subtype, chosen by
 * which keys the JSON contains. Outgoing handshake and acknowledgement strings are filled in from
 * fixed templates.
 */
package com.telledor.chronograph.bluetooth

import org.json.JSONObject
import java.util.Locale
import kotlin.math.min

object ChronographProtocol {
    const val TARGET_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb"
    const val TARGET_WRITE_CHARACTERISTIC_UUID = "0000fff2-0000-1000-8000-00805f9b34fb"
    const val TARGET_NOTIFY_CHARACTERISTIC_UUID = "0000fff1-0000-1000-8000-00805f9b34fb"
    const val CCCD_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb"

    const val STANDARD_SIG_SERVICE_PREFIX = "000018"

    const val DEVICE_NAME_FILTER = "st1"

    const val FRAME_PREFIX = "@"
    const val FRAME_SUFFIX = "\r\n"

    const val SENSOR_TYPE_WILDCARD = -1
    const val SENSOR_TYPE_CHRONOGRAPH = 2

    const val KEY_SENSOR = "sensor"
    const val KEY_HELLO = "hello"
    const val KEY_VALUE = "value"
    const val KEY_STATUS = "status"
    const val KEY_BATTERY = "battery"

    const val VALUE_SENSOR_WHO = "who"
    const val VALUE_STATUS_OK = "ok"

    /**
     * The %d slot takes the retry count; parseFrame uses the hello key to recognise the reply.
     */
    const val HANDSHAKE_PACKET_TEMPLATE = "@{\"sensor\":\"who\",\"hello\":%d}\r\n"
    /**
     * The %.1f slot with Locale.US gives one decimal with a dot separator; for example 87.26f
     * becomes 87.3.
     */
    const val MEASUREMENT_ACK_TEMPLATE = "@{\"sensor\":2,\"value\":%.1f,\"status\":\"ok\"}\r\n"

    const val HANDSHAKE_RETRY_COUNT = 3
    const val HANDSHAKE_INTERVAL_MS = 1200L

    const val MSG_HANDSHAKE_STARTING = "Starting handshake with Chronograph..."
    const val MSG_HANDSHAKE_SUCCESS = "Chronograph handshake successful! Ready."
    const val MSG_HANDSHAKE_PENDING = "Handshake pending. Connection kept alive."

    /**
     * Matches a case-insensitive substring; null or blank names never match.
     */
    fun isMatchingDevice(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        return name.contains(DEVICE_NAME_FILTER, ignoreCase = true)
    }

    fun buildHandshakePacket(retryCount: Int): String {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, HANDSHAKE_PACKET_TEMPLATE, retryCount)
    }

    fun buildMeasurementAck(speedValue: Float): String {
        return String.format(Locale.US, MEASUREMENT_ACK_TEMPLATE, speedValue)
    }

    fun extractFrames(buffer: StringBuilder): List<String> {
        val result = mutableListOf<String>()
        while (buffer.isNotEmpty()) {
            // A frame may start with "@" or a bare "{". The earlier of the two wins, and any text
            // before it is dropped.
            val atStart = buffer.indexOf(FRAME_PREFIX)
            val braceStart = buffer.indexOf("{")

            val startIdx = when {
                atStart >= 0 && braceStart >= 0 -> min(atStart, braceStart)
                atStart >= 0 -> atStart
                braceStart >= 0 -> braceStart
                else -> {
                    buffer.clear()
                    break
                }
            }

            if (startIdx > 0) {
                buffer.delete(0, startIdx)
            }

            val startBrace = buffer.indexOf("{")
            // If no brace follows the start, the buffer is cleared.
            if (startBrace < 0) {
                buffer.clear()
                break
            }

            var depth = 0
            var endIdx = -1
            var nextAtIdx = -1

            // The depth count stops at the brace that closes the first one. It also stops at a
            // newer "@" before that point, which abandons the current frame.
            for (i in startBrace until buffer.length) {
                val char = buffer[i]
                if (char == '{') {
                    depth++
                } else if (char == '}') {
                    depth--
                    if (depth == 0) {
                        endIdx = i
                        break
                    }
                } else if (char == '@' && i > startBrace) {
                    nextAtIdx = i
                    break
                }
            }

            if (endIdx >= 0) {
                // A trailing CR and then LF are consumed with the frame. For example,
                // "@{\"battery\":80}\r\n@{" yields "@{\"battery\":80}" and leaves "@{".
                var frameEnd = endIdx + 1

                if (frameEnd < buffer.length && buffer[frameEnd] == '\r') {
                    frameEnd++
                }
                if (frameEnd < buffer.length && buffer[frameEnd] == '\n') {
                    frameEnd++
                }

                val frame = buffer.substring(0, frameEnd)
                buffer.delete(0, frameEnd)
                result.add(frame.trim())
            } else {
                if (nextAtIdx >= 0) {
                    // Drops the unfinished frame and loops again from the next "@".
                    buffer.delete(0, nextAtIdx)
                } else {
                    // Keep only the tail of an oversized incomplete frame
                    if (buffer.length > 1024) {
                        buffer.delete(0, buffer.length - 256)
                    }
                    break
                }
            }
        }
        return result
    }

    fun parseFrame(rawFrame: String): ProtocolPacket {
        val cleanFrame = rawFrame.trim()
        return try {
            // Removing the "@" lets prefixed frames and bare JSON parse the same way.
            val jsonContent = if (cleanFrame.startsWith(FRAME_PREFIX)) {
                cleanFrame.substring(1).trim()
            } else {
                cleanFrame
            }

            val json = JSONObject(jsonContent)
            val sensor = if (json.has(KEY_SENSOR)) {
                // A sensor value that is not an integer, such as "who", falls back to type 2.
                json.get(KEY_SENSOR).let { if (it is Int) it else SENSOR_TYPE_CHRONOGRAPH }
            } else {
                SENSOR_TYPE_CHRONOGRAPH
            }

            when {
                json.has(KEY_HELLO) -> ProtocolPacket.HandshakeAck(
                    sensor,
                    json.getInt(KEY_HELLO)
                )
                json.has(KEY_STATUS) -> ProtocolPacket.MeasurementAck(
                    sensor,
                    if (json.has(KEY_VALUE)) json.getDouble(KEY_VALUE).toFloat() else 0f,
                    json.optString(KEY_STATUS, VALUE_STATUS_OK)
                )
                json.has(KEY_VALUE) -> ProtocolPacket.Measurement(
                    sensor,
                    json.getDouble(KEY_VALUE).toFloat()
                )
                json.has(KEY_BATTERY) -> ProtocolPacket.BatteryReport(
                    sensor,
                    json.getInt(KEY_BATTERY)
                )
                else -> ProtocolPacket.Unknown(rawFrame)
            }
        } catch (e: Exception) {
            // Malformed JSON or a field of the wrong type becomes Unknown, carrying the raw frame
            // instead of throwing.
            ProtocolPacket.Unknown(rawFrame)
        }
    }
}
