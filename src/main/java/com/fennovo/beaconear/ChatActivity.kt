/*
 * Shows a direct-message conversation with one peer and sends to it through AprsEngine. onCreate
 * builds the views once. onResume registers this screen as a listener, marks the peer as the
 * active chat, clears its unread flag and renders; onPause undoes the listener and active-peer
 * steps. Every onChatUpdated for this peer rebuilds the whole log from AprsEngine.getDmHistory, so
 * the screen keeps no message state of its own.
 */
package com.fennovo.beaconear

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity

import com.fennovo.beaconear.UiHelpers.ACCENT_CYAN
import com.fennovo.beaconear.UiHelpers.ACCENT_EMERALD
import com.fennovo.beaconear.UiHelpers.BG_INPUT
import com.fennovo.beaconear.UiHelpers.BG_PRIMARY
import com.fennovo.beaconear.UiHelpers.BG_SURFACE
import com.fennovo.beaconear.UiHelpers.BORDER_COLOR
import com.fennovo.beaconear.UiHelpers.TEXT_MUTED
import com.fennovo.beaconear.UiHelpers.TEXT_PRIMARY

/**
 * Direct-message conversation with one peer (intent extra "peerCall"): the history from AprsEngine
 * with each outgoing message's ACK badge, canned quick-sends and a text input.
 */
class ChatActivity : AppCompatActivity(), AprsEngine.Listener {

    /**
     * Set once in onCreate and used as the key for every history, send and clear call to
     * AprsEngine.
     */
    private lateinit var peer: String
    private lateinit var logColumn: LinearLayout
    private lateinit var logScroll: ScrollView
    private lateinit var msgInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init comes first because the canned row below reads AprsEngine.settings.
        AprsEngine.init(this)
        // A missing extra gives an empty peer; " k1abc " becomes "K1ABC", so lookups match the
        // engine's uppercase callsigns.
        peer = intent.getStringExtra("peerCall").orEmpty().trim().uppercase()

        val root = UiHelpers.col(this, 12).apply {
            setBackgroundColor(BG_PRIMARY)
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        val header = UiHelpers.row(this, 0).apply {
            addView(UiHelpers.button(context, "←", BG_SURFACE, TEXT_PRIMARY, BORDER_COLOR, true).apply {
                setOnClickListener { finish() }
            })
            addView(UiHelpers.label(context, "DM: $peer", 17f, ACCENT_CYAN, true).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = UiHelpers.dp(context, 8) }
            })
            addView(UiHelpers.button(context, "Clear", BG_SURFACE, TEXT_MUTED, BORDER_COLOR, true).apply {
                // Clear only asks the engine to drop the history; the log empties when the engine
                // then reports onChatUpdated for this peer.
                setOnClickListener { AprsEngine.clearDmHistory(peer) }
            })
        }
        root.addView(header)

        logScroll = ScrollView(this).apply {
            background = UiHelpers.cardDrawable(BG_INPUT, BORDER_COLOR, 10, 1, context)
            val pad = UiHelpers.dp(context, 10)
            setPadding(pad, pad, pad, pad)
            // Height 0 with weight 1 lets the log fill the space left between the header and the
            // input row.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = UiHelpers.dp(context, 8) }
        }
        logColumn = UiHelpers.col(this)
        logScroll.addView(logColumn)
        root.addView(logScroll)

        // A canned text goes straight to the peer without touching the input field.
        root.addView(UiHelpers.cannedRow(this, AprsEngine.settings.cannedMessages) { AprsEngine.sendDirectMessage(peer, it) })

        val inputRow = UiHelpers.row(this, 8).apply {
            msgInput = UiHelpers.input(context, "Message $peer...").apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }
            addView(msgInput)
            addView(UiHelpers.button(context, "Send", ACCENT_CYAN, BG_PRIMARY, ACCENT_CYAN).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = UiHelpers.dp(context, 8) }
                setOnClickListener {
                    // Text is trimmed before sending; blank input sends nothing and leaves the
                    // field as it is.
                    val txt = msgInput.text.toString().trim()
                    if (txt.isNotEmpty()) {
                        AprsEngine.sendDirectMessage(peer, txt)
                        msgInput.setText("")
                    }
                }
            })
        }
        root.addView(inputRow)

        setContentView(root)
    }

    /**
     * Renders the history each time the screen shows. While it shows, messages from the peer land
     * here instead of flagging its row.
     */
    override fun onResume() {
        super.onResume()
        AprsEngine.addListener(this)
        AprsEngine.activeChatPeer = peer
        AprsEngine.clearUnreadMessage(peer)
        renderChat()
    }

    override fun onPause() {
        AprsEngine.removeListener(this)
        // Once this is null, messages from the peer flag its row again while the chat is hidden.
        AprsEngine.activeChatPeer = null
        super.onPause()
    }

    override fun onChatUpdated(peerCall: String) {
        // Updates for other peers are ignored, and the comparison ignores case.
        if (peerCall.equals(peer, true)) renderChat()
    }

    private fun renderChat() {
        // The whole log is rebuilt on each update rather than appended to.
        logColumn.removeAllViews()
        val history = AprsEngine.getDmHistory(peer)
        if (history.isEmpty()) {
            logColumn.addView(UiHelpers.label(this, "No messages with $peer yet.", 14f, TEXT_MUTED))
        }
        history.forEach { e ->
            val badge = if (e.isOutgoing && e.ackBadge.isNotEmpty()) "  [${e.ackBadge}]" else ""
            val color = if (e.isOutgoing) ACCENT_EMERALD else ACCENT_CYAN
            logColumn.addView(UiHelpers.label(this, "[${AprsEngine.formatTime(e.timestampMs)}] <${e.sender}> ${e.text}$badge", 14f, color).apply {
                setPadding(0, UiHelpers.dp(context, 2), 0, UiHelpers.dp(context, 2))
            })
        }
        // Posted so the scroll runs after the new labels are laid out; scrolling at once could
        // stop short of the newest line.
        logScroll.post { logScroll.fullScroll(View.FOCUS_DOWN) }
    }
}
