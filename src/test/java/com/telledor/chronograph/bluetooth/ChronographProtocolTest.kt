/*
 * Framing and parsing of the chronograph's text protocol, and the packets the app sends.
 */
package com.telledor.chronograph.bluetooth

import org.junit.Assert.assertEquals
import org.junit.Test

class ChronographProtocolTest {

    @Test
    fun extractFramesJoinsSplitsAndSeparatesGluedFrames() {
        val buffer = StringBuilder("@{\"battery\":8")
        // A frame that is still open gives nothing and is left in the buffer.
        assertEquals(emptyList<String>(), ChronographProtocol.extractFrames(buffer))
        buffer.append("0}\r\n@{\"value\":1}\r\n@{\"val")
        // Two complete frames come out without their CR LF. Only the unfinished third stays in the
        // buffer.
        assertEquals(listOf("@{\"battery\":80}", "@{\"value\":1}"), ChronographProtocol.extractFrames(buffer))
        assertEquals("@{\"val", buffer.toString())
    }

    @Test
    fun extractFramesDropsNoiseAndAbandonedFrames() {
        // Bytes before @ are dropped.
        assertEquals(listOf("@{\"value\":3}"), ChronographProtocol.extractFrames(StringBuilder("xx@{\"value\":3}\r\n")))
        // A frame cut short by a new @ is abandoned for the next one. That next frame is returned
        // even though it has no CR LF.
        assertEquals(listOf("@{\"value\":5}"), ChronographProtocol.extractFrames(StringBuilder("@{\"value\":4@{\"value\":5}")))
        val noise = StringBuilder("no frame here")
        assertEquals(emptyList<String>(), ChronographProtocol.extractFrames(noise))
        // A buffer with no @ at all is emptied rather than kept.
        assertEquals("", noise.toString())
    }

    @Test
    fun parseFrameReadsEachPacketKind() {
        // The expected packet carries sensor 2, while the frame's sensor field is the string who.
        assertEquals(ProtocolPacket.HandshakeAck(2, 3), ChronographProtocol.parseFrame("@{\"sensor\":\"who\",\"hello\":3}"))
        // A frame without the leading @ is still read; because it has a status, it is a
        // MeasurementAck.
        assertEquals(
            ProtocolPacket.MeasurementAck(2, 87.3f, "ok"),
            ChronographProtocol.parseFrame("{\"sensor\":2,\"value\":87.3,\"status\":\"ok\"}")
        )
        // A sensor of -1 is kept as given.
        assertEquals(ProtocolPacket.Measurement(-1, 90.5f), ChronographProtocol.parseFrame("@{\"sensor\":-1,\"value\":90.5}"))
        // A battery frame has no sensor field, and the packet holds 2.
        assertEquals(ProtocolPacket.BatteryReport(2, 80), ChronographProtocol.parseFrame("@{\"battery\":80}"))
        assertEquals(ProtocolPacket.Unknown("@{\"other\":1}"), ChronographProtocol.parseFrame("@{\"other\":1}"))
    }

    @Test
    fun parseFrameTurnsMalformedInputIntoUnknown() {
        // Truncated JSON and a non-numeric battery value both come back as Unknown holding the raw
        // frame, not as an exception.
        assertEquals(ProtocolPacket.Unknown("@{\"value\":"), ChronographProtocol.parseFrame("@{\"value\":"))
        assertEquals(ProtocolPacket.Unknown("@{\"battery\":\"full\"}"), ChronographProtocol.parseFrame("@{\"battery\":\"full\"}"))
    }

    @Test
    fun packetBuilders() {
        assertEquals("@{\"sensor\":\"who\",\"hello\":3}\r\n", ChronographProtocol.buildHandshakePacket(3))
        // The ack writes the speed with one decimal, so 87.26 becomes 87.3.
        assertEquals("@{\"sensor\":2,\"value\":87.3,\"status\":\"ok\"}\r\n", ChronographProtocol.buildMeasurementAck(87.26f))
    }
}
