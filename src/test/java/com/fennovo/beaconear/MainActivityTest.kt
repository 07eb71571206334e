package com.fennovo.beaconear

import android.app.AlertDialog
import android.widget.Button
import org.junit.Assert.assertEquals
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

    @Test
    fun addsCallsignsThroughTheScreenAndSavesThem() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val input = root.allViews().filterIsInstance<android.widget.EditText>().first()
        for (call in listOf("n0abc-9", "  ", "K1XYZ")) {
            input.setText(call)
            root.byText("Add").performClick()
            waitUntil("rows") { true }
        }
        assertEquals("Enter a callsign that is not watched yet", ShadowToast.getTextOfLatestToast())
        assertTrue(root.texts().containsAll(listOf("N0ABC-9", "K1XYZ")))
        val saved = SettingsStore.load(RuntimeEnvironment.getApplication()).watchedStations.map { it.callsign }
        assertEquals(listOf("N0ABC-9", "K1XYZ"), saved)

        root.allViews().filterIsInstance<Button>().first { it.text == "⚙" }.performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        root.allViews().filterIsInstance<Button>().first { it.text == "Chat" }.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component?.className)
        assertEquals("N0ABC-9", next.getStringExtra("peerCall"))
    }
}
