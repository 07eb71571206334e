package com.fennovo.beaconear

import java.util.Locale
import kotlin.math.abs

/**
 * AprsParser.kt
 * Hand-written, pure-Kotlin parser for APRS-IS position traffic lines.
 *
 * Scope: decodes the common *position* formats and emits an
 * [AprsPositionPacket] with decimal-degree lat/lon plus the leftover
 * comment text. Telemetry, weather and objects are not decoded here.
 *
 * Supported:
 *   - Uncompressed:  ! =  DDMM.mmN<sym>DDDMM.mmW<sym><comment>
 *   - Timestamped:   / @  <7-char timestamp> followed by an uncompressed or compressed position
 *   - Compressed:    ! =  <table><YYYY><XXXX><code><cs><t> (base-91 lat / lon)
 *   - Mic-E:         ' `   ...  (quirky; best-effort)
 */
object AprsParser {

    /** The message id that an ack or rej answers: 1-5 letters or digits, or a reply-ack "12}AB". */
    private val ACK_REJ_ID = Regex("[A-Za-z0-9}]{1,5}")

    /**
     * Build an APRS-IS position packet line.
     *
     * Format produced:
     * `<CALL>>APRS,TCPIP*:!ddmm.hhN<SYMTABLE>dddmm.hhW<SYMCODE><COMMENT>`
     *
     * Uses the plain position DTI (`!`); the symbol table character sits
     * between latitude and longitude and the symbol code follows longitude.
     */
    fun formatPositionPacket(
        myCall: String,
        lat: Double,
        lon: Double,
        symbolTable: String,
        symbolCode: String,
        comment: String,
    ): String {
        fun fmtLat(v: Double): String {
            val ns = if (v >= 0) 'N' else 'S'
            val a = abs(v)
            var deg = a.toInt()
            var min = (a - deg) * 60.0
            // Minutes that round to 60.00 at two decimals are carried into the degree. For
            // example, 45.99999 gives 59.9994 minutes, which is formatted as 4600.00N rather than
            // 4560.00N.
            if (min >= 59.995) { deg += 1; min = 0.0 }
            return "%02d%05.2f%c".format(Locale.US, deg, min, ns)
        }
        fun fmtLon(v: Double): String {
            val ew = if (v >= 0) 'E' else 'W'
            val a = abs(v)
            var deg = a.toInt()
            var min = (a - deg) * 60.0
            if (min >= 59.995) { deg += 1; min = 0.0 }
            return "%03d%05.2f%c".format(Locale.US, deg, min, ew)
        }
        // APRS symbol pair: table character (or overlay char '0'-'9' / letter
        // in alt table) followed by the symbol code char. Defaults to
        // '/' and '-'.
        val table = symbolTable.firstOrNull() ?: '/'
        val code = symbolCode.firstOrNull() ?: '-'

        // Strip newlines / carriage returns from the comment.
        val cmt = comment.replace('\r', ' ').replace('\n', ' ').trim()

        // The callsign is trimmed and uppercased, and the path is always APRS,TCPIP*. For example,
        // lat 43.5 and lon -79.25 give 4330.00N, the table char, 07915.00W, then the code char.
        return "${myCall.trim().uppercase(Locale.US)}>APRS,TCPIP*:!" +
            fmtLat(lat) + table + fmtLon(lon) + code + cmt
    }

    fun parseMessage(line: String): AprsMessagePacket? {
        if (line.isBlank() || line.startsWith('#')) return null
        val gt = line.indexOf('>')
        val cl = line.indexOf(':')
        // '>' must not be first, and the first ':' must come after it.
        if (gt <= 0 || cl <= gt) return null
        val src = line.substring(0, gt).trim().uppercase(Locale.US)
        val rawInfo = line.substring(cl + 1)
        // The info field must start with ':', then a 9-char padded addressee, then a second ':' at
        // index 10.
        if (rawInfo.length < 11 || rawInfo[0] != ':' || rawInfo[10] != ':') return null
        val dst = rawInfo.substring(1, 10).trim().uppercase(Locale.US)
        if (dst.isEmpty()) return null
        val body = rawInfo.substring(11)
        // Ack and rej are checked before the '{' split: the lowercase word followed only by a
        // message id, which is everything after the three letters, trimmed. Any other text, such
        // as "Acknowledged", is an ordinary message.
        val ackRejId = body.drop(3).trim()
        if (body.startsWith("ack") && ACK_REJ_ID.matches(ackRejId)) {
            return AprsMessagePacket(src, dst, "", ackRejId, true, false, line)
        }
        if (body.startsWith("rej") && ACK_REJ_ID.matches(ackRejId)) {
            return AprsMessagePacket(src, dst, "", ackRejId, false, true, line)
        }
        // The last '{' starts the message id. The text before it is kept untrimmed.
        val brace = body.lastIndexOf('{')
        return if (brace >= 0) {
            AprsMessagePacket(src, dst, body.substring(0, brace), body.substring(brace + 1).trim(), false, false, line)
        } else {
            AprsMessagePacket(src, dst, body, null, false, false, line)
        }
    }

    /** Parse a single TNC2-format line. Returns null when not a position packet. */
    @Suppress("ReturnCount")
    fun parsePosition(line: String): AprsPositionPacket? {
        // Blank lines and lines starting with '#' yield null.
        if (line.isBlank() || line.startsWith('#')) return null

        val gt = line.indexOf('>')
        val colon = line.indexOf(':')
        if (gt <= 0 || colon <= gt) return null

        val callsign = line.substring(0, gt).trim().uppercase(Locale.US)
        val pathRaw = line.substring(gt + 1, colon)
        // The first path element is the destination, which Mic-E decodes for latitude.
        val destCall = pathRaw.split(',')[0].trim().uppercase(Locale.US)
        val rest = line.substring(colon + 1)
        if (rest.isEmpty()) return null

        // Uncompressed is tried first. A compressed body starts with a table char at index 0,
        // which fails the DDMM check, so it then falls through to compressed.
        return when (rest[0]) {
            '!' -> parseUncompressed(rest.substring(1))
                ?.let { (lat, lon, com) -> AprsPositionPacket(callsign, lat, lon, com, line) }
                ?: parseCompressed(rest.substring(1))
                    ?.let { (lat, lon, com) -> AprsPositionPacket(callsign, lat, lon, com, line) }
            '/' -> {
                val body = rest.substring(1)
                // Drop 7-char timestamp.
                if (body.length < 8) null
                else parseUncompressed(body.substring(7))
                    ?.let { (lat, lon, com) -> AprsPositionPacket(callsign, lat, lon, com, line) }
                    ?: parseCompressed(body.substring(7))
                        ?.let { (lat, lon, com) -> AprsPositionPacket(callsign, lat, lon, com, line) }
            }
            '=' -> parseUncompressed(rest.substring(1))
                ?.let { (lat, lon, com) -> AprsPositionPacket(callsign, lat, lon, com, line) }
                ?: parseCompressed(rest.substring(1))
                    ?.let { (lat, lon, com) -> AprsPositionPacket(callsign, lat, lon, com, line) }
            '@' -> {
                val body = rest.substring(1)
                if (body.length < 8) null
                else parseUncompressed(body.substring(7))
                    ?.let { (lat, lon, com) -> AprsPositionPacket(callsign, lat, lon, com, line) }
                    ?: parseCompressed(body.substring(7))
                        ?.let { (lat, lon, com) -> AprsPositionPacket(callsign, lat, lon, com, line) }
            }
            '\'', '`' -> parseMicE(destCall, rest)
                ?.let { (lat, lon, com) -> AprsPositionPacket(callsign, lat, lon, com, line) }
            else -> null
        }
    }

    // ── Uncompressed lat/lon ──────────────────────────────────────────────

    /** Parse `DDMM.mmN` (8 chars). Returns signed degrees or null. */
    private fun parseLat(s: String): Double? {
        if (s.length != 8 || s[4] != '.') return null
        val hem = s[7].uppercaseChar()
        if (hem != 'N' && hem != 'S') return null
        val deg = s.substring(0, 2).toDoubleOrNull() ?: return null
        // Spaces in the minutes are read as zeros, so a value like "30. " is still accepted.
        val min = s.substring(2, 7).replace(' ', '0').toDoubleOrNull() ?: return null
        val v = deg + min / 60.0
        return (if (hem == 'S') -v else v).takeIf { it in -90.0..90.0 }
    }

    /** Parse `DDDMM.mmE` (9 chars). Returns signed degrees or null. */
    private fun parseLon(s: String): Double? {
        if (s.length != 9 || s[5] != '.') return null
        val hem = s[8].uppercaseChar()
        if (hem != 'E' && hem != 'W') return null
        val deg = s.substring(0, 3).toDoubleOrNull() ?: return null
        val min = s.substring(3, 8).replace(' ', '0').toDoubleOrNull() ?: return null
        val v = deg + min / 60.0
        return (if (hem == 'W') -v else v).takeIf { it in -180.0..180.0 }
    }

    /** Uncompressed body: `DDMM.mmN<sym>DDDMM.mmW<sym><comment>` (no leading `!`). */
    private fun parseUncompressed(body: String): Triple<Double, Double, String>? {
        if (body.length < 19) return null
        val lat = parseLat(body.substring(0, 8)) ?: return null
        // body[8] is the sym-table character.
        val lon = parseLon(body.substring(9, 18)) ?: return null
        // body[18] is the sym-code character.
        val com = body.substring(19).trim()
        return Triple(lat, lon, com)
    }

    // ── Compressed (base-91 lat/lon) ──────────────────────────────────────

    /** Compressed body: `<table><YYYY><XXXX><sym><cs><t>` (no leading `!`). */
    private fun parseCompressed(body: String): Triple<Double, Double, String>? {
        if (body.length < 13) return null
        // First char is the symbol table; subsequent 8 are lat and lon in base-91.
        for (i in 1..8) {
            val c = body[i]
            // Any char outside codes 33..124 rejects the whole compressed position.
            if (c.code !in 33..124) return null
        }
        var y = 0.0
        // The four chars are read as big-endian base-91 digits, each worth its code minus 33.
        for (i in 1..4) y = y * 91 + (body[i].code - 33)
        var x = 0.0
        for (i in 5..8) x = x * 91 + (body[i].code - 33)
        // A y or x of 0 maps to latitude 90.0 or longitude -180.0. The value decreases southward
        // and increases eastward.
        val lat = 90.0 - y / 380_926.0
        val lon = -180.0 + x / 190_463.0
        // body[9] is the sym code, body[10..11] are c/s, body[12] is t.
        // Everything past the first 13 chars is the comment.
        val com = body.substring(13).trim()
        // Out-of-range results are rejected after decoding, so the comment is computed but
        // dropped.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        return Triple(lat, lon, com)
    }

    // ── Mic-E (best-effort) ───────────────────────────────────────────────
    //
    // Mic-E encodes latitude in the destination callsign (first 6 chars)
    // and longitude in the information field (chars 1..3 of the body).
    // If a character is invalid or the result is out of range, we return null.

    private fun parseMicE(dest: String, info: String): Triple<Double, Double, String>? {
        // Dest needs at least 6 chars for the latitude digits. Info needs at least 9 chars,
        // because substring(9) follows.
        if (dest.length < 6 || info.length < 9) return null
        // Latitude digits live in dest chars 0..5; chars 3..5 also carry the N/S, lon-offset and W/E bits.
        val latDigits = IntArray(6)
        var northSouth = false
        var westEast = false
        var micEOffset = 0  // 0 or 100
        for (i in 0..5) {
            val c = dest[i]
            val v = when (c) {
                in '0'..'9' -> { if (i == 3) northSouth = false; if (i == 4) micEOffset = 0; if (i == 5) westEast = false; c - '0' }
                in 'A'..'J' -> { c - 'A' }
                in 'P'..'Y' -> { if (i == 3) northSouth = true; if (i == 4) micEOffset = 100; if (i == 5) westEast = true; c - 'P' }
                'K', 'L', 'Z' -> { if (c == 'Z') { if (i == 3) northSouth = true; if (i == 4) micEOffset = 100; if (i == 5) westEast = true }; 0 }
                else -> return null
            }
            latDigits[i] = v
        }

        // For example, digits 4,3,3,0,5,0 give 43 + (30 + 0.50)/60 = 43.5083.
        val lat = (latDigits[0] * 10.0 + latDigits[1]) +
            (latDigits[2] * 10.0 + latDigits[3] + (latDigits[4] * 10.0 + latDigits[5]) / 100.0) / 60.0
        // Note: latDigits[0,1] are degrees, [2,3] are minutes, [4,5] are hundredths-of-minutes.
        val signedLat = if (northSouth) lat else -lat

        // Longitude from info[1..3] per Mic-E algorithm.
        var lonDeg = (info[1].code - 28) + micEOffset
        // Degree codes beyond 179 are folded back. For example, 185 becomes 105 and 195 becomes 5.
        if (lonDeg in 180..189) lonDeg -= 80
        else if (lonDeg in 190..199) lonDeg -= 190
        var lonMin = info[2].code - 28
        // Minute codes of 60 and above wrap, so 62 becomes 2.
        if (lonMin >= 60) lonMin -= 60
        val lonHun = info[3].code - 28
        val lon = lonDeg + (lonMin + lonHun / 100.0) / 60.0
        // A set westEast flag makes the longitude negative.
        val signedLon = if (westEast) -lon else lon

        if (signedLat !in -90.0..90.0 || signedLon !in -180.0..180.0) return null
        // Comment is the remaining info bytes (altitude, status etc.), undecoded.
        val com = info.substring(9).trim()
        return Triple(signedLat, signedLon, com)
    }
}
