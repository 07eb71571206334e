/*
 * Drives ChatActivity under Robolectric, with the engine reset before each test. One test sends
 * typed text without a connection and checks the history, the unread flag and activeChatPeer. The
 * other connects and trades lines with OtherStation peers to see acks, rejects and incoming
 * messages appear, and checks that a message from an unwatched sender adds a flagged station.
 */
package com.fennovo.beaconear

import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    @Before
    fun setUp() = resetEngine()

    private fun openChat(peer: String): ActivityController<ChatActivity> = Robolectric.buildActivity(
        ChatActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("peerCall", peer),
    ).setup()

    /**
     * Types into the screen's only EditText and presses Send, the same path a user takes.
     */
    private fun ChatActivity.send(text: String) {
        window.decorView.allViews().filterIsInstance<EditText>().single().setText(text)
        window.decorView.byText("Send").performClick()
    }

    @Test
    fun sendsTypedMessageAndShowsItSending() {
        saveSettings(AppSettings(myCallsign = ME, watchedStations = mutableListOf(WatchedStation("K1ABC", hasUnreadMessage = true))))
        val chat = openChat("k1abc")
        assertEquals("K1ABC", AprsEngine.activeChatPeer)
        // The blank send must add nothing, which the history size of 1 below confirms.
        chat.get().send("   ")
        chat.get().send("hello there")
        val root = chat.get().window.decorView
        // Without a connection, the outgoing entry still shows with its "Sending..." badge.
        waitUntil("entry") { root.texts().any { it.endsWith("<N0CALL-1> hello there  [Sending...]") } }
        assertEquals(1, AprsEngine.getDmHistory("K1ABC").size)
        assertFalse(AprsEngine.settings.watchedStations.single().hasUnreadMessage)
        chat.pause()
        assertNull(AprsEngine.activeChatPeer)
    }

    @Test
    fun directMessagesAreAckedBothWaysAndFlagUnknownSenders() {
        val main = startConnected(myStation("K1ABC")).window.decorView
        val tts = speechReady()
        val chat = openChat("K1ABC")
        val root = chat.get().window.decorView
        OtherStation("K1ABC", "g/K1ABC").use { peer ->
            chat.get().send("hello")
            // The app's message id is read from the sent line after '{' and echoed back in the
            // ack.
            val id = peer.receive(":K1ABC    :hello{").substringAfter('{')
            peer.send("K1ABC>APRS,TCPIP*::N0CALL-1 :ack$id")
            waitUntil("ack") { root.texts().any { it.endsWith("hello  [ACKed]") } }

            root.byText(AprsEngine.settings.cannedMessages[0]).performClick()
            val id2 = peer.receive(":K1ABC    :73!{").substringAfter('{')
            peer.send("K1ABC>APRS,TCPIP*::N0CALL-1 :rej$id2")
            waitUntil("rej") { root.texts().any { it.endsWith("73!  [Rejected]") } }

            // The open chat takes the peer's message without flagging its row.
            peer.send("K1ABC>APRS,TCPIP*::N0CALL-1 :fine{3")
            // The app acks incoming id 3 at once, with the addressee padded to nine characters.
            assertEquals("N0CALL-1>APBE22,TCPIP*::K1ABC    :ack3", peer.receive(":ack3"))
            waitUntil("incoming") { root.texts().any { it.endsWith("<K1ABC> fine") } }
            // Because the chat for K1ABC is open, its row stays unflagged.
            assertFalse(AprsEngine.settings.watchedStations.single().hasUnreadMessage)
        }
        OtherStation("W2XYZ", "g/W2XYZ").use { stranger ->
            stranger.send("W2XYZ>APRS,TCPIP*::N0CALL-1 :hi there{7")
            assertEquals("N0CALL-1>APBE22,TCPIP*::W2XYZ    :ack7", stranger.receive(":ack7"))
            // A sender that is not on the watch list is added, saved and flagged on the main
            // screen.
            waitUntil("new unread station") { main.texts().containsAll(listOf("W2XYZ", "✉ NEW")) }
            assertTrue(SettingsStore.load(chat.get()).watchedStations.any { it.callsign == "W2XYZ" })
            waitUntil("spoken") { tts.lastSpokenText == "Message from W2XYZ: hi there" }
        }
        // Clear empties this peer's history, and the log then shows the empty-history text.
        root.byText("Clear").performClick()
        waitUntil("cleared") { root.texts().contains("No messages with K1ABC yet.") }
    }
}
