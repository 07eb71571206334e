package com.fennovo.beaconear

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import standin.AprsIsStub
import standin.IpApiStub
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.Closeable
import java.net.Socket
import java.nio.file.Paths
import java.time.Duration

/** The stand-ins, started once per test JVM on the ports that the app's code names. */
object Stubs {
    val aprs: AprsIsStub by lazy { AprsIsStub(14580) }
    val ip: IpApiStub by lazy { IpApiStub(80, Paths.get("stubs/ip-ranges.txt")) }
}

/**
 * AprsEngine is a process-wide singleton that outlives each test's application: disconnect it and
 * put it back to its first state, so the next init loads the new test's settings.
 */
fun resetEngine() {
    if (AprsEngine.isConnected || AprsEngine.isConnecting) {
        AprsEngine.disconnect()
        Thread.sleep(300)
    }
    fun field(name: String) = AprsEngine::class.java.getDeclaredField(name).apply { isAccessible = true }
    for (name in listOf("isInitialized", "ttsReady")) field(name).setBoolean(null, false)
    for (name in listOf("dmHistories", "pendingDms", "groupRoster", "activeSpeakingCallsigns")) (field(name).get(null) as MutableMap<*, *>).clear()
    for (name in listOf("groupHistory", "seenGroupMsgIds", "listeners")) (field(name).get(null) as MutableCollection<*>).clear()
    AprsEngine.activeChatPeer = null
}

/** Saves settings before the app starts, as an earlier run would have left them. */
fun saveSettings(s: AppSettings) = SettingsStore.save(org.robolectric.RuntimeEnvironment.getApplication(), s)

/** Runs the main looper, with its clock following real time, until the condition holds. */
fun waitUntil(what: String, timeoutMs: Long = 8000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The host's part of text-to-speech: the engine reports that it is ready. */
fun speechReady(): ShadowTextToSpeech {
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    return tts
}

fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

fun View.texts(): List<String> = allViews().filterIsInstance<TextView>().map { it.text.toString() }

fun View.byText(text: String): TextView = allViews().filterIsInstance<TextView>().first { it.text.toString() == text }

/** Another station on APRS-IS, logged in to the stand-in with its own filter. */
class OtherStation(call: String, filter: String) : Closeable {
    private val socket = Socket("localhost", 14580).apply { soTimeout = 8000 }
    private val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
    private val writer = socket.getOutputStream().bufferedWriter(Charsets.ISO_8859_1)

    init {
        Stubs.aprs
        send("user $call pass -1 vers test 1 filter $filter")
        while (!reader.readLine().startsWith("# logresp")) continue
    }

    fun send(line: String) {
        writer.write(line + "\r\n")
        writer.flush()
    }

    /** The next relayed line that contains the text. */
    fun receive(containing: String): String {
        while (true) {
            val line = reader.readLine() ?: throw AssertionError("stand-in closed the connection")
            if (line.contains(containing)) return line
        }
    }

    override fun close() = socket.close()
}

const val ME = "N0CALL-1"

/** Settings of a station at 45 N 75 W that connects on start and watches these callsigns. */
fun myStation(vararg watched: String) = AppSettings(
    myCallsign = ME, passcode = "12345", myLatitude = 45.0, myLongitude = -75.0, autoConnectOnStart = true,
    watchedStations = watched.map { WatchedStation(it) }.toMutableList(),
)

/** Saves the settings, starts the app as its launcher does and waits until it is logged in. */
fun startConnected(settings: AppSettings): MainActivity {
    Stubs.aprs
    saveSettings(settings)
    val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitUntil("login") { AprsEngine.isConnected && Stubs.aprs.loginOf(settings.myCallsign) != null }
    return activity
}
