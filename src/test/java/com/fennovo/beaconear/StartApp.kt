package com.fennovo.beaconear

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as its host does: MainActivity launched under Robolectric, with the stand-ins in
 * stubs/ running in this JVM and the hosts file sending rotate.aprs2.net and ip-api.com to them.
 * Not part of the test run (its name has no "Test"); the README gives the command:
 *   mvn -q test -Dtest=StartApp -Dstart.seconds=60 [-Dstart.settings=FILE]
 * FILE, when given, is put in place of the app's settings.json before the start, as an earlier
 * run would have left it. The main looper runs for start.seconds; the status line is printed as
 * it changes and the screen is saved to target/start.png at the end.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {

    @Test
    fun run() {
        for (stub in listOf({ Stubs.aprs }, { Stubs.ip })) {
            try {
                stub()
            } catch (e: java.net.BindException) {
                println("a stand-in is already running on its port: ${e.message}")
            }
        }
        System.getProperty("start.settings")?.let { File(it).copyTo(File(RuntimeEnvironment.getApplication().filesDir, "settings.json")) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The host's part that Robolectric leaves out: the speech engine reports that it is ready.
        speechReady()

        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "30").toLong() * 1000
        var status = ""
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (AprsEngine.statusText != status) {
                status = AprsEngine.statusText
                println("status: $status")
            }
            Thread.sleep(50)
        }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("status: ${AprsEngine.statusText}; screen saved to target/start.png")
    }
}
