package com.fennovo.beaconear

/**
 * AprsMessagePacket
 * Decoded representation of an APRS message, ack or rej.
 *
 * @param fromCall Sender callsign, uppercase.
 * @param toCall   Addressee (callsign or group name), uppercase and unpadded.
 * @param text     Message text; empty for an ack or rej.
 * @param msgId    Message id after '{', or the id an ack or rej refers to; null when absent.
 * @param isAck    True for an acknowledgement.
 * @param isRej    True for a reject.
 * @param rawLine  Original TNC2-format line as received.
 */
data class AprsMessagePacket(
    val fromCall: String,
    val toCall: String,
    val text: String,
    val msgId: String?,
    val isAck: Boolean,
    val isRej: Boolean,
    val rawLine: String,
)
