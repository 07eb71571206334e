/*
 * Drives GroupChatActivity under Robolectric with a second APRS-IS client, OtherStation, logged in
 * with a g/ODC filter so it receives whatever the app addresses to the ODC group. The test joins
 * the group and sends a canned reply. It takes in three group messages, dictates a message by push
 * to talk and sends it, then opens a direct chat from the roster and clears the log. Messages the
 * app sends are checked on the wire with peer.receive; incoming ones are checked in the view
 * texts, the engine's roster and the spoken text.
 */
package com.fennovo.beaconear

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class GroupChatActivityTest {

    @Before
    fun setUp() = resetEngine()

    @Test
    fun groupChatJoinsSendsReceivesAndDictates() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A speech recognizer only counts as available when some service answers the
        // RecognitionService intent, so one is registered here, with the microphone permission,
        // before the activity is built.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "org.example.speech"; name = "Recognizer" } })
        startConnected(myStation())
        val tts = speechReady()
        val group = Robolectric.buildActivity(GroupChatActivity::class.java).setup().get()
        val root = group.window.decorView
        OtherStation("K1ABC", "g/ODC").use { peer ->
            root.byText("Join #ODC").performClick()
            peer.receive(":ODC      :joined #ODC{")
            root.byText("73!").performClick()
            peer.receive(":ODC      :73!{")

            // The same message id 5 arrives twice; the single "hello all" in the log line below
            // shows that the second copy is dropped.
            peer.send("K1ABC>APRS,TCPIP*::ODC      :hello all{5")
            peer.send("K1ABC>APRS,TCPIP*::ODC      :hello all{5")
            peer.send("K1ABC>APRS,TCPIP*::ODC      :done{6")
            waitUntil("group log") { root.texts().any { it.endsWith("<K1ABC> done") } }
            val log = root.texts().single { it.contains("<K1ABC> hello all") }
            assertEquals(1, Regex("hello all").findAll(log).count())
            assertEquals(listOf("K1ABC", "N0CALL-1"), AprsEngine.getGroupRosterSnapshot())
            waitUntil("spoken") { tts.lastSpokenText == "Group message from K1ABC: done" }

            // Hold to talk: what the recognizer hears becomes the message, then Send.
            val ptt = root.byText("HOLD TO TALK (PTT)")
            ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            ptt.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 1f, 1f, 0))
            // Touch down and up only start and stop listening; the result is delivered here, to
            // the last recognizer created, and fills the input field.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("see you at the net")) })
            assertEquals("see you at the net", root.allViews().filterIsInstance<EditText>().single().text.toString())
            root.byText("Send").performClick()
            peer.receive(":ODC      :see you at the net{")
        }
        root.byText("K1ABC").performClick()
        val dm = shadowOf(group).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, dm.component?.className)
        assertEquals("K1ABC", dm.getStringExtra("peerCall"))
        root.byText("Clear").performClick()
        waitUntil("cleared") { root.texts().any { it.startsWith("Welcome to #ODC") } }
    }
}
