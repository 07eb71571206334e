/*
 * Checks AprsParser against fixed TNC2 lines: each position format it decodes, lines it must
 * refuse, decoding of messages, acks and rejects, and that output of formatPositionPacket parses
 * back. Expected coordinates are compared within 1e-4 degrees.
 */
package com.fennovo.beaconear

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AprsParserTest {

    /**
     * Every line here uses sender K1ABC-7 in some letter case; the callsign must come back
     * uppercase while rawLine equals the input unchanged.
     */
    private fun assertPosition(line: String, lat: Double, lon: Double, comment: String) {
        val p = AprsParser.parsePosition(line) ?: throw AssertionError("not parsed: $line")
        assertEquals("K1ABC-7", p.callsign)
        assertEquals(lat, p.latitude, 1e-4)
        assertEquals(lon, p.longitude, 1e-4)
        assertEquals(comment, p.comment)
        assertEquals(line, p.rawLine)
    }

    @Test
    fun decodesEachPositionFormat() {
        // 4903.50N is 49 degrees 3.50 minutes, 49 + 3.5 / 60 = 49.058333; W makes the longitude
        // negative.
        assertPosition("k1abc-7>APRS,TCPIP*:!4903.50N/07201.75W-Test 001", 49.058333, -72.029167, "Test 001")
        assertPosition("K1ABC-7>APRS:=3351.60S/15112.60E>", -33.86, 151.21, "")
        assertPosition("K1ABC-7>APRS:@092345z4903.50N/07201.75W>088/036", 49.058333, -72.029167, "088/036")
        assertPosition("K1ABC-7>APRS:/092345h/5L!!<*e7>7P[ stamped", 49.5, -72.75, "stamped")
        assertPosition("K1ABC-7>APRS:!/5L!!<*e7>7P[compressed", 49.5, -72.75, "compressed")
        // Mic-E: latitude 33 25.64 N in the destination, longitude 72 01.75 W in the info field.
        assertPosition("K1ABC-7>S32U6T,WIDE1-1:`dYg0+]>/Mic-E test", 33.427333, -72.029167, "Mic-E test")
    }

    @Test
    fun refusesLinesThatAreNoPosition() {
        // Each line fails for its own reason, such as no sender, a non-position type or a cut-off
        // field.
        for (line in listOf(
            "", "# aprsc 2.1", "no header here", ">APRS:!4903.50N/07201.75W-",
            "K1ABC>APRS:>status text", "K1ABC>APRS:!4903.5", "K1ABC>APRS:@0923",
            "K1ABC>APRS:!/5L!~<*e7>7P[", "K1ABC>S3#U6T:`dYg0+]>/",
        )) assertNull(line, AprsParser.parsePosition(line))
    }

    @Test
    fun decodesMessagesAcksAndRejects() {
        assertEquals(
            AprsMessagePacket("K1ABC", "N0CALL-1", "Hello {there", "42", false, false, "k1abc>APRS,TCPIP*::n0call-1 :Hello {there{42"),
            AprsParser.parseMessage("k1abc>APRS,TCPIP*::n0call-1 :Hello {there{42")
        )
        val ack = AprsParser.parseMessage("K1ABC>APRS::N0CALL-1 :ack42")!!
        assertEquals(listOf("42", true, false, ""), listOf(ack.msgId, ack.isAck, ack.isRej, ack.text))
        val rej = AprsParser.parseMessage("K1ABC>APRS::N0CALL-1 :rej42")!!
        assertEquals(listOf("42", false, true), listOf(rej.msgId, rej.isAck, rej.isRej))
        // Texts that only begin like ack or rej words and carry an id stay ordinary messages.
        for (text in listOf("Acknowledged, thanks", "ACK", "rejoined the net")) {
            val msg = AprsParser.parseMessage("K1ABC>APRS::N0CALL-1 :$text{5")!!
            assertEquals(listOf(text, "5", false, false), listOf(msg.text, msg.msgId, msg.isAck, msg.isRej))
        }
        val plain = AprsParser.parseMessage("K1ABC>APRS::ODC      :no id")!!
        assertEquals(listOf("ODC", "no id", null), listOf(plain.toCall, plain.text, plain.msgId))
        assertNull(AprsParser.parseMessage("K1ABC>APRS:!4903.50N/07201.75W-"))
        // An addressee field that is too short, or one that is all blanks, gives no message.
        assertNull(AprsParser.parseMessage("K1ABC>APRS::SHORT:text"))
        assertNull(AprsParser.parseMessage("K1ABC>APRS::         :blank addressee"))
    }

    @Test
    fun formatsPositionPacketsThatParseBack() {
        val line = AprsParser.formatPositionPacket(" n0call-9 ", 43.5, -79.25, "/", ">", "on the\nroad ")
        // The callsign is trimmed and uppercased, the newline becomes a space and the trailing
        // space is dropped; 43.5 becomes 4330.00N, since half a degree is 30 minutes.
        assertEquals("N0CALL-9>APRS,TCPIP*:!4330.00N/07915.00W>on the road", line)
        // 0.99999 degrees is 59.9994 minutes, which rounds to 60.00 and carries into the degrees,
        // giving 4600.00S; an empty symbol code comes out as '-'.
        assertEquals("N0CALL>APRS,TCPIP*:!4600.00S\\15112.60E-",
            AprsParser.formatPositionPacket("N0CALL", -45.99999, 151.21, "\\", "", ""))
        val back = AprsParser.parsePosition(line)!!
        assertEquals(listOf(43.5, -79.25, "on the road"), listOf(back.latitude, back.longitude, back.comment))
    }
}
