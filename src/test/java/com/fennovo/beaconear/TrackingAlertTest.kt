/*
 * Feeds position packets from a second APRS-IS client into the app and checks the watch rows,
 * sorting, spoken and tone alerts, and distance-scaled volume. Every test logs in through
 * startConnected with its own position at 45 N 75 W. The position helper then waits on the
 * station's last comment, so the assertions after it see that packet handled.
 */
package com.fennovo.beaconear

import android.graphics.drawable.GradientDrawable
import android.os.Looper
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackingAlertTest {

    @Before
    fun setUp() = resetEngine()

    private fun station(call: String) = AprsEngine.settings.watchedStations.first { it.callsign == call }

    /** Sends the line from another station and waits until the app has taken in its comment. */
    private fun OtherStation.position(line: String, call: String) {
        send(line)
        // Each test packet ends in a distinct comment, so this tells a new packet apart from the
        // one before it at the same station.
        waitUntil("packet from $call") { station(call).lastComment.let { it.isNotEmpty() && line.endsWith(it) } }
    }

    @Test
    fun positionsOfEachFormatUpdateRowsAndOwnPosition() {
        val activity = startConnected(myStation("K1ABC-7", "W2XYZ").apply { autoSortByDistance = true; voiceEnabled = false })
        val root = activity.window.decorView
        // With an empty filter, this client is relayed nothing; it only injects packets.
        OtherStation("K9OTH", "").use { other ->
            other.position("K1ABC-7>APRS,TCPIP*:!4505.00N/07500.00W-mobile", "K1ABC-7")
            // 4505.00N is 5 minutes north of the own latitude: 5/60 degree times about 111.2 km
            // gives 9.3 km.
            waitUntil("row") { root.texts().containsAll(listOf("9.3 km N", "heard 0s  ·  mobile")) }
            other.position("W2XYZ>445W0P,WIDE1-1:`gXN0+]>/mic", "W2XYZ")
            waitUntil("sorted") { AprsEngine.settings.watchedStations.map { it.callsign } == listOf("W2XYZ", "K1ABC-7") }
            waitUntil("rows sorted") { root.texts().filter { it.endsWith(" km N") || it.endsWith(" km S") } == listOf("5.6 km S", "9.3 km N") }

            // Own compressed position packet, 45.5 N 75 W: own position moves, distances follow.
            other.send("N0CALL-1>APRS,TCPIP*:!/7N!!;R!!-  Thome")
            // Once the own position is 45.5 N, the first station at 45.0833 N is (45.5 − 45.0833)
            // × 111.2 ≈ 46.3 km S.
            waitUntil("own position") { root.texts().containsAll(listOf("45.50000, -75.00000", "46.3 km S", "61.2 km S")) }
        }
    }

    @Test
    fun zoneAlertsSpeakOrToneWithCooldownAndMute() {
        val settings = myStation("K1ABC-7", "W2XYZ", "N3TON").apply {
            watchedStations[1].maxDistanceKm = 50.0
            watchedStations[1].farAlertType = AlertType.VOICE
            watchedStations[2].alertType = AlertType.TONE
        }
        val activity = startConnected(settings)
        val tts = speechReady()
        OtherStation("K9OTH", "").use { other ->
            other.position("K1ABC-7>APRS,TCPIP*:!4505.00N/07500.00W-first", "K1ABC-7")
            assertEquals(listOf("K1ABC dash 7 is 9.3 kilometers N"), tts.spokenTextList)
            // The speaking row is highlighted until the utterance is done.
            assertTrue(station("K1ABC-7").isSpeaking)
            shadowOf(Looper.getMainLooper()).idle()
            val highlight = ContextCompat.getColor(activity, R.color.bg_speak)
            assertTrue(activity.window.decorView.allViews().any { (it.background as? GradientDrawable)?.color?.defaultColor == highlight })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            assertFalse(station("K1ABC-7").isSpeaking)

            other.position("K1ABC-7>APRS,TCPIP*:!4505.00N/07500.00W-again", "K1ABC-7")
            // At 46 N this station is 1 degree, or 111.2 km, away. That is past its 50 km maximum,
            // so its far alert speaks.
            other.position("W2XYZ>APRS,TCPIP*:!4600.00N/07500.00W-far", "W2XYZ")
            // A TONE alert adds nothing to the spoken list, yet the row is still marked speaking.
            other.position("N3TON>APRS,TCPIP*:!4501.00N/07500.00W-tone", "N3TON")
            assertEquals(listOf("K1ABC dash 7 is 9.3 kilometers N", "W2XYZ is farther than 111.2 kilometers N"), tts.spokenTextList)
            assertTrue(station("N3TON").isSpeaking)

            AprsEngine.toggleMute()
            // Clearing the last spoken time takes the cooldown out, so the unchanged count of two
            // shows that mute alone keeps the app silent.
            station("K1ABC-7").lastSpokenMs = 0L
            other.position("K1ABC-7>APRS,TCPIP*:!4504.00N/07500.00W-muted", "K1ABC-7")
            assertEquals(2, tts.spokenTextList.size)
        }
    }

    @Test
    fun volumeScalesWithDistanceAndHysteresis() {
        startConnected(myStation("K1ABC-7").apply {
            cooldownSeconds = 0
            alertDistanceKm = 5.0
            distanceVolumeEnabled = true
        })
        // These values fit a volume that falls linearly from 1.0 at 0 km to a 20 % floor at the 5
        // km alert distance: 1 − 0.8 × 2/5 = 0.68. At 7 km, beyond that distance, the volume gets
        // the floor. A false override or a zero alert distance gives full volume.
        assertEquals(0.68f, AprsEngine.computeDistanceVolume(2.0, 5.0, null), 1e-4f)
        assertEquals(0.2f, AprsEngine.computeDistanceVolume(7.0, 5.0, null), 1e-4f)
        assertEquals(1.0f, AprsEngine.computeDistanceVolume(2.0, 5.0, false), 0f)
        assertEquals(1.0f, AprsEngine.computeDistanceVolume(2.0, 0.0, true), 0f)
        OtherStation("K9OTH", "").use { other ->
            other.position("K1ABC-7>APRS,TCPIP*:!4501.08N/07500.00W-a", "K1ABC-7")
            other.position("K1ABC-7>APRS,TCPIP*:!4501.24N/07500.00W-b", "K1ABC-7")
            // Positions 1.08′, 1.24′ and 1.40′ north give 2.0015, 2.298 and 2.5945 km. The 0.30 km
            // move keeps the stored distance, and the 0.59 km move replaces it.
            assertEquals(2.0015, station("K1ABC-7").lastVolumeDistKm!!, 1e-3)
            other.position("K1ABC-7>APRS,TCPIP*:!4501.40N/07500.00W-c", "K1ABC-7")
            assertEquals(2.5945, station("K1ABC-7").lastVolumeDistKm!!, 1e-3)
        }
    }
}
