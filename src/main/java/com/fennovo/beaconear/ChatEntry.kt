/*
 * Holds one chat message; only its acknowledgement badge and flag can change later.
 */
package com.fennovo.beaconear

data class ChatEntry(
    val timestampMs: Long,
    val sender: String,
    val text: String,
    val isOutgoing: Boolean,
    val msgId: String? = null,
    var ackBadge: String = "",
    var isAcked: Boolean = false
)
