/*
 * Checks that SettingsStore writes AppSettings to settings.json in the app's files directory and
 * reads it back. Every option must survive the round trip. The test also covers how loading treats
 * a missing file, a malformed list entry and bad station fields.
 */
package com.fennovo.beaconear

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun savesAndLoadsEveryOption() {
        val station = WatchedStation(
            callsign = "K1ABC-7", tag = "Base", isEnabled = false, minDistanceKm = 2.5, maxDistanceKm = 40.0,
            customVoice = "en-gb-x (en-GB)", alertType = AlertType.TONE, toneHz = 660,
            farAlertType = AlertType.OFF, farVoice = "en-us-y (en-US)", farToneHz = 1200, distanceVolumeOverride = false,
        )
        val s = AppSettings(
            myCallsign = "N0CALL-9", passcode = "12345", groupChannel = "GRP", myLatitude = 45.5, myLongitude = -75.25,
            useAutoMyPosition = false, autoConnectOnStart = true, selectedVoice = "v1", voiceEnabled = false,
            speakIncomingChat = false, isMuted = true, autoSortByDistance = true, alertDistanceKm = 12.0,
            cooldownSeconds = 30, distanceVolumeEnabled = true, distanceVolumeMinPercent = 35,
            distanceVolumeHysteresisKm = 0.8, beaconEnabled = true, beaconIntervalMinutes = 5, beaconSymbolTable = "\\",
            beaconSymbolCode = ">", beaconRandomComment = true, beaconComments = mutableListOf("a", "b"),
            cannedMessages = mutableListOf("73"), watchedStations = mutableListOf(station, WatchedStation("W2XYZ")),
        )
        SettingsStore.save(ctx, s)
        // The comparison relies on AppSettings.equals comparing values, so any option that is not
        // saved and loaded makes it fail.
        assertEquals(s, SettingsStore.load(ctx))
    }

    @Test
    fun missingOrBrokenFileGivesDefaults() {
        assertEquals(AppSettings(), SettingsStore.load(ctx))
        File(ctx.filesDir, "settings.json").writeText("{\"MyCallsign\": \"K1ABC\", \"WatchedStations\": [1]}")
        // One list entry of the wrong kind makes the whole load fall back to defaults; the valid
        // callsign in the same file is not kept.
        assertEquals(AppSettings(), SettingsStore.load(ctx))
        File(ctx.filesDir, "settings.json").writeText("{\"WatchedStations\": [{\"Callsign\": \" k1abc \", \"AlertType\": 9}, {\"Callsign\": \"\"}]}")
        val loaded = SettingsStore.load(ctx).watchedStations
        // The padded lower-case callsign is trimmed and upper-cased, and the unknown alert type
        // number becomes AlertType.DEFAULT. The entry with an empty callsign is dropped.
        assertEquals(listOf(WatchedStation("K1ABC", alertType = AlertType.DEFAULT)), loaded)
    }
}
