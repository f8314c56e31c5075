/*
 * Defines the packet variants the Bluetooth protocol can produce; every variant except Unknown
 * carries a sensor number, and Unknown keeps the raw text.
 */
package com.telledor.chronograph.bluetooth

sealed class ProtocolPacket {
    data class HandshakeAck(val sensor: Int, val hello: Int) : ProtocolPacket()
    data class MeasurementAck(val sensor: Int, val speedMs: Float, val status: String) : ProtocolPacket()
    data class BatteryReport(val sensor: Int, val batteryPercent: Int) : ProtocolPacket()
    data class Measurement(val sensor: Int, val speedMs: Float) : ProtocolPacket()
    data class Unknown(val raw: String) : ProtocolPacket()
}
