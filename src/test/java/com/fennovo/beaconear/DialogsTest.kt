/*
 * Exercises the station and global option dialogs through the latest AlertDialog shown under
 * Robolectric. Inputs and spinners are found by their order in the dialog's view tree, so these
 * tests depend on the field order of the dialog layouts. save presses the positive button and runs
 * the main looper so that posted work finishes before the assertions.
 */
package com.fennovo.beaconear

import android.app.AlertDialog
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    @Before
    fun setUp() = resetEngine()

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun save() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs work that the save posted to the main thread, such as the list redraw.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun stationOptionsSaveEveryField() {
        saveSettings(AppSettings(watchedStations = mutableListOf(WatchedStation("K1ABC-7"))))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val tts = speechReady()
        main.byText("⚙").performClick()
        val view = dialog().window!!.decorView
        val inputs = view.allViews().filterIsInstance<EditText>()
        val spinners = view.allViews().filterIsInstance<Spinner>()
        // Test speaks the closer alert at once through the speech set up by speechReady.
        view.allViews().filter { it is android.widget.Button && it.text == "Test" }.first().performClick()
        assertEquals("K1ABC-7 closer alert test", tts.lastSpokenText)
        // Some entries are out of range or not numbers; the expected station below records what
        // the dialog stores for them.
        listOf("Base Camp", "2.5", "5000", "-3", "abc").forEachIndexed { i, text -> inputs[i].setText(text) }
        spinners[0].setSelection(1) // distance volume: On
        spinners[1].setSelection(2) // closer: Tone
        spinners[3].setSelection(4) // farther: Off
        save()

        // Fields the test did not touch keep their WatchedStation defaults.
        val expected = WatchedStation("K1ABC-7", tag = "Base Camp", minDistanceKm = 2.5, alertType = AlertType.TONE,
            toneHz = 3000, farAlertType = AlertType.OFF, farToneHz = 1400, distanceVolumeOverride = true)
        assertEquals(expected, SettingsStore.load(main.context).watchedStations.single())
        // "⚙*" marks the custom options, and the details line starts with the callsign because a
        // tag is set.
        waitUntil("row") { main.texts().containsAll(listOf("Base Camp", "⚙*", "K1ABC-7  ·  heard --")) }
    }

    @Test
    fun globalOptionsSwitchTabsSaveExportAndImport() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.window.decorView.byText("Options").performClick()
        val view = dialog().window!!.decorView
        // The tab panels are the children from index 3 onward of the column two levels above the
        // "Station" tab button; only the selected panel is VISIBLE.
        val panels = (view.byText("Station").parent.parent as LinearLayout).let { col -> (3 until col.childCount).map { col.getChildAt(it) } }
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE), panels.map { it.visibility })
        view.byText("Audio").performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE), panels.map { it.visibility })

        val inputs = view.allViews().filterIsInstance<EditText>()
        inputs[0].setText(" k1new-5 ")
        // The value 2 is saved as 5, so the dialog raises the cooldown to a minimum.
        inputs[5].setText("2") // cooldown seconds
        save()
        assertEquals("K1NEW-5", SettingsStore.load(activity).myCallsign)
        assertEquals(5, AprsEngine.settings.cooldownSeconds)

        activity.window.decorView.byText("Options").performClick()
        val again = dialog().window!!.decorView
        again.byText("Copy Settings JSON to Clipboard").performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The clipboard holds exactly toJson of the current settings.
        assertEquals(SettingsStore.toJson(AprsEngine.settings), clip)

        val importInput = again.allViews().filterIsInstance<EditText>().last()
        again.byText("Import JSON Now").performClick()
        assertEquals("Paste JSON first", ShadowToast.getTextOfLatestToast())
        importInput.setText("{not json")
        again.byText("Import JSON Now").performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid JSON: "))
        // Reuses the exported JSON, swapping the callsign and giving the empty watch list one
        // station; this depends on the exact spacing that toJson writes.
        importInput.setText(clip.replace("K1NEW-5", "W9IMP").replace("\"WatchedStations\": []", "\"WatchedStations\": [{\"Callsign\": \"K2NEW\"}]"))
        again.byText("Import JSON Now").performClick()
        assertEquals("Settings imported!", ShadowToast.getTextOfLatestToast())
        assertEquals("W9IMP", SettingsStore.load(activity).myCallsign)
        // A successful import closes the dialog, so a later Save cannot write back the dialog's
        // older field values.
        assertFalse("closed, so no Save writes its old fields", dialog().isShowing)
        waitUntil("imported row") { activity.window.decorView.texts().contains("K2NEW") }
    }

    @Test
    fun beaconNowSendsOwnPositionWithCycledComments() {
        val main = startConnected(myStation().apply {
            myLatitude = null
            // The blank middle comment is skipped when the comments are cycled.
            beaconComments = mutableListOf("first", " ", "second")
            beaconSymbolCode = ">"
        }).window.decorView
        OtherStation("K9OTH", "b/N0CALL-1").use { other ->
            main.byText("Options").performClick()
            val view = dialog().window!!.decorView
            view.byText("Beacon").performClick()
            view.byText("Beacon Now").performClick()
            // Without a latitude, Beacon Now reports an error on the main screen instead of
            // sending.
            waitUntil("no position") { main.texts().contains("Set Lat/Lon before beaconing") }

            // Longitude already comes from myStation(), so only the latitude input, the third
            // EditText, needs a value.
            view.allViews().filterIsInstance<EditText>()[2].setText("45.5")
            save()
            main.byText("Options").performClick()
            val next = dialog().window!!.decorView
            next.byText("Beacon Now").performClick()
            // 45.5 is written as 4530.00N; because the blank comment is skipped, the next beacon
            // carries "second".
            assertEquals("N0CALL-1>APRS,TCPIP*:!4530.00N/07500.00W>first", other.receive(">APRS"))
            next.byText("Beacon Now").performClick()
            assertEquals("N0CALL-1>APRS,TCPIP*:!4530.00N/07500.00W>second", other.receive(">APRS"))
            waitUntil("beacon status") { main.texts().any { it.startsWith("Beaconed at ") } }

            AprsEngine.disconnect()
            // After a disconnect the dialog stays open, and Beacon Now reports that a connection
            // is needed.
            next.byText("Beacon Now").performClick()
            waitUntil("not connected") { main.texts().contains("Connect first to beacon") }
        }
    }
}
