package com.fennovo.beaconear

/**
 * AprsPositionPacket
 * Decoded representation of an APRS position beacon.
 *
 * @param callsign  Sender callsign, uppercase.
 * @param latitude  Decoded latitude in decimal degrees.
 * @param longitude Decoded longitude in decimal degrees.
 * @param comment   Trailing comment / status text from the beacon (may be empty).
 * @param rawLine   Original TNC2-format line as received.
 */
data class AprsPositionPacket(
    val callsign: String,
    val latitude: Double,
    val longitude: Double,
    val comment: String,
    val rawLine: String,
)
