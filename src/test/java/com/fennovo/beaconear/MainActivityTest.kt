/*
 * Checks MainActivity under Robolectric against the local APRS-IS server in Stubs.aprs. The tests
 * cover auto-connect from saved settings, each connection status, the watch list, the row buttons,
 * GPS and IP-based own position, and the About dialog. Each test starts from resetEngine, so the
 * singleton engine loads the settings saved for that test. State is read back from three sides:
 * the texts of the view tree, the settings file through SettingsStore, and the login and filter
 * the server recorded for the own callsign.
 */
package com.fennovo.beaconear

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = resetEngine()

    /**
     * Reads what was written to disk, not the engine's in-memory list, so the assertions show that
     * each change was saved.
     */
    private fun savedCalls() = SettingsStore.load(RuntimeEnvironment.getApplication()).watchedStations.map { it.callsign }

    private fun View.buttons(text: String) = allViews().filterIsInstance<Button>().filter { it.text == text }

    @Test
    fun startLoadsSavedSettingsAndAutoConnects() {
        val activity = startConnected(myStation("K1ABC-7").apply { isMuted = true })
        val root = activity.window.decorView
        // The login carries the whole filter: b/ lists each watched call and then the own call,
        // and g/ names the own call and the group channel. r/ is 100 km around the saved position,
        // at three decimals. The watched station is muted yet still in b/.
        assertEquals("user N0CALL-1 pass 12345 vers BeaconEar-Android 0.22 filter b/K1ABC-7/N0CALL-1 g/N0CALL-1/ODC r/45.000/-75.000/100",
            Stubs.aprs.loginOf(ME))
        waitUntil("status") { root.texts().contains("Connected (N0CALL-1)") }
        assertTrue(root.texts().containsAll(listOf("K1ABC-7", "Muted", "Disconnect", "45.00000, -75.00000")))
    }

    @Test
    fun connectShowsEachStatusAndDisconnects() {
        // An empty callsign makes Connect stop at a prompt instead of opening a session.
        saveSettings(AppSettings(myCallsign = ""))
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        assertTrue(root.texts().containsAll(listOf("Disconnected", "Own position not set (GPS, Options or own beacons)")))
        root.byText("Connect").performClick()
        waitUntil("blank callsign") { root.texts().contains("Set Callsign & Passcode") }

        AprsEngine.settings.myCallsign = ME
        // Touching the lazy Stubs.aprs starts the server on port 14580 before the second Connect.
        Stubs.aprs
        root.byText("Connect").performClick()
        waitUntil("connected") { root.texts().contains("Connected (N0CALL-1)") }

        // The connection drops; the user disconnects and connects again during the 5 s wait.
        AprsEngine::class.java.getDeclaredMethod("closeSocket").apply { isAccessible = true }.invoke(AprsEngine)
        waitUntil("reconnecting") { root.texts().contains("Reconnecting...") }
        root.byText("Disconnect").performClick()
        waitUntil("stopped") { root.texts().contains("Connect") }
        root.byText("Connect").performClick()
        waitUntil("connected again") { root.texts().contains("Connected (N0CALL-1)") }
        Thread.sleep(6000) // past the old loop's wait, which must not start a second session

        root.byText("Disconnect").performClick()
        waitUntil("disconnected") { root.texts().containsAll(listOf("Disconnected", "Connect")) }
        assertFalse(AprsEngine.isConnected)
        // The server forgets a login only once its read loop sees the closed socket, so this is
        // polled rather than asserted once.
        waitUntil("session closed at the stand-in") { Stubs.aprs.loginOf(ME) == null }
    }

    @Test
    fun watchListAddsRemovesTogglesAndReorders() {
        val activity = startConnected(myStation())
        val root = activity.window.decorView
        val input = root.allViews().filterIsInstance<EditText>().first()
        // Three of these five inputs are added. The lower-case one is upper-cased, the blank one
        // is refused, and the one that differs only in case from an earlier entry is refused as a
        // duplicate. The toast checked below comes from that duplicate, so the successful add
        // after it showed none.
        for (call in listOf("n0abc-9", "  ", "K1XYZ", "k1xyz", "W2QRS")) {
            input.setText(call)
            root.byText("Add").performClick()
        }
        waitUntil("rows") { root.texts().containsAll(listOf("N0ABC-9", "K1XYZ", "W2QRS")) }
        assertEquals("Enter a callsign that is not watched yet", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("N0ABC-9", "K1XYZ", "W2QRS"), savedCalls())
        // The b/ list follows the watch order, with the own call last.
        waitUntil("filter update") { Stubs.aprs.filterOf(ME)!!.startsWith("b/N0ABC-9/K1XYZ/W2QRS/N0CALL-1 ") }

        root.buttons("✕")[1].performClick()
        waitUntil("removed") { !root.texts().contains("K1XYZ") }
        assertEquals(listOf("N0ABC-9", "W2QRS"), savedCalls())

        root.allViews().filterIsInstance<CheckBox>().first().performClick()
        assertEquals(listOf(false, true), SettingsStore.load(activity).watchedStations.map { it.isEnabled })

        // Drag the first row's handle down by one row.
        val handle = root.allViews().filterIsInstance<TextView>().first { it.text == "≡" }
        // One row step is the row's height plus its 6 dp gap; the row is the handle's grandparent.
        // Moving the held pointer by that much swaps the first row with the second.
        val step = (handle.parent.parent as View).height + UiHelpers.dp(activity, 6).toFloat()
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 10f, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0f, 10f + step, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0f, 10f + step, 0))
        assertEquals(listOf("W2QRS", "N0ABC-9"), savedCalls())
        assertEquals(listOf("W2QRS", "N0ABC-9"), root.texts().filter { it == "W2QRS" || it == "N0ABC-9" })
    }

    @Test
    fun rowButtonsOpenOptionsChatAndTheMap() {
        val activity = startConnected(myStation("K1ABC-7"))
        val root = activity.window.decorView
        root.buttons("⚙").single().performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.texts().contains("Station Options: K1ABC-7"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()

        root.buttons("Chat").single().performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals("K1ABC-7", chat.getStringExtra("peerCall"))

        root.byText("K1ABC-7").performClick()
        val map = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The station name opens a map page whose query holds a/ and the callsign, with the slash
        // percent-encoded.
        assertEquals("https://aprs.fi/#!call=a%2FK1ABC-7", map.dataString)

        root.byText("# ODC").performClick()
        assertEquals(GroupChatActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Clicks the mute button under whichever label the current state shows, then expects the
        // muted state both on screen and on disk.
        root.byText("Muted".takeIf { AprsEngine.isMuted } ?: "Sound On").performClick()
        assertTrue(root.texts().contains("Muted"))
        assertTrue(SettingsStore.load(activity).isMuted)
    }

    @Test
    fun ownPositionFollowsGpsWhileConnectedAndIpLookup() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = startConnected(myStation("K1ABC-7"))
        val root = activity.window.decorView
        waitUntil("status") { root.texts().contains("Connected (N0CALL-1)") }
        val lm = activity.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 44.5; longitude = -76.5 })
        waitUntil("gps fix") { root.texts().contains("44.50000, -76.50000") }
        // The fix is shown at five decimals and is also saved as the own latitude.
        assertEquals(44.5, SettingsStore.load(activity).myLatitude!!, 0.0)

        // Touching Stubs.ip starts the lookup server on port 80 that the auto-detect button
        // queries.
        Stubs.ip
        root.byText("Options").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        dialog.byText("Auto-Detect Location (IP)").performClick()
        waitUntil("ip lookup") { dialog.texts().containsAll(listOf("45.42150", "-75.69720")) }
        assertEquals("Detected: Ottawa", ShadowToast.getTextOfLatestToast())
        assertEquals(-75.6972, AprsEngine.settings.myLongitude!!, 0.0)
    }

    @Test
    fun aboutShowsThreeTabsWithLinks() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.window.decorView.byText("About").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        // The tab bodies are found as the TextViews with more than 200 characters; only the first
        // is shown until another tab is clicked.
        val panels = dialog.allViews().filterIsInstance<TextView>().filter { it.text.length > 200 }
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), panels.map { it.visibility })
        dialog.byText("Radio Setup").performClick()
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), panels.map { it.visibility })
        val text = panels[0].text as android.text.Spanned
        assertTrue(text.getSpans(0, text.length, URLSpan::class.java).any { it.url == "https://aprs.fi" })
    }
}
