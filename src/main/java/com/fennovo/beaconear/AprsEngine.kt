/*
 * Runs one APRS-IS client and the alert logic as a process-wide singleton. init loads settings,
 * starts text-to-speech and a one-second tick, and connect runs a reconnecting socket loop on the
 * I/O pool. Each received line is parsed as either a message or a position. Positions update the
 * distance and bearing of watched stations and can trigger close or far alerts, spoken or played
 * as generated tones. Messages feed direct and group chat histories, with ACK tracking and timed
 * retries. Shared collections are guarded by synchronizing on each collection, and every listener
 * callback is posted to the main looper.
 */
package com.fennovo.beaconear

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.sin
import kotlin.text.Charsets
import org.json.JSONObject

object AprsEngine {
  /**
   * The object is replaced only by init and replaceSettings, but its fields are changed in place
   * elsewhere: own position, isMuted and the watched-station list.
   */
  @Volatile
  var settings: AppSettings = AppSettings()
    private set

  /**
   * Main-looper handler. All listener notifications, delayed speech and highlight clears run here,
   * so listeners are always called on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  @Volatile
  private var appContext: Context? = null

  @Volatile
  var isConnected: Boolean = false
    private set

  @Volatile
  var isConnecting: Boolean = false
    private set

  @Volatile
  var statusText: String = "Disconnected"
    private set

  @Volatile
  var isInitialized: Boolean = false
    private set

  @Volatile
  var isMuted: Boolean = false
    private set

  /**
   * Runs blocking work: the connection loop (which holds one thread for the whole session), tone
   * playback, outgoing lines and the IP lookup.
   */
  private val ioExecutor: ExecutorService = Executors.newCachedThreadPool()
  /**
   * Two threads shared by the one-second tick, the beacon timer, and the DM retry and cleanup
   * timers.
   */
  private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(2)
  private val listeners = CopyOnWriteArrayList<Listener>()
  private var tts: TextToSpeech? = null

  @Volatile
  private var ttsReady: Boolean = false

  private val random = Random()

  /**
   * Set by connect and cleared by disconnect. The connection loop checks it between lines and
   * between reconnect attempts.
   */
  @Volatile
  private var wantConnected: Boolean = false
  /**
   * Bumped by each connect. A loop from an earlier session, still waiting or connecting after a
   * disconnect and a new connect, sees the change and stops instead of running beside the new one.
   */
  @Volatile
  private var connectSession = 0
  /**
   * Set by the loop thread and cleared by closeSocket. sendRawLine returns false while writer is
   * null.
   */
  private var socket: Socket? = null
  private var writer: BufferedWriter? = null

  private var tickTask: ScheduledFuture<*>? = null
  private var beaconTask: ScheduledFuture<*>? = null
  /**
   * Rotating index into the non-blank beacon comments, used when random mode is off.
   */
  private var beaconCycleIndex = 0

  /**
   * Outgoing entries are stored under the uppercased peer. Incoming entries are stored under
   * msg.fromCall exactly as received.
   */
  private val dmHistories = mutableMapOf<String, MutableList<ChatEntry>>()

  /**
   * When this equals an incoming DM's sender (ignoring case), the unread flag and the auto-add are
   * skipped.
   */
  @Volatile
  var activeChatPeer: String? = null
  val groupHistory: MutableList<ChatEntry> = mutableListOf()
  /**
   * Maps a callsign to the last time, in ms, it sent or was heard on the group. It is pruned to
   * one hour when a snapshot is taken.
   */
  val groupRoster: MutableMap<String, Long> = mutableMapOf()
  /**
   * Dedup keys for group messages. mutableSetOf preserves insertion order, so removing the
   * iterator's first element drops the oldest key once the set passes 300.
   */
  private val seenGroupMsgIds = mutableSetOf<String>()

  /**
   * Keyed by message id. An entry leaves on ACK, on REJ, or 30 minutes after its last retry.
   */
  private val pendingDms = mutableMapOf<String, PendingMsg>()
  private data class PendingMsg(
    val id: String,
    val toCall: String,
    val text: String,
    val createdMs: Long,
    var retryCount: Int = 0,
    var acked: Boolean = false,
    var sent: Boolean = false,
  )

  /**
   * The wait after attempt n (0-based) is backoffSec[n]. That gives five transmissions with gaps
   * of 25, 35, 45 and 60 s, about 165 s in all.
   */
  private val backoffSec = intArrayOf(25, 35, 45, 60)
  /**
   * nextMsgId increments before use, so the first id is "101".
   */
  private var msgSeq = 100

  /**
   * Every method has an empty default, so implementers override only what they need. Calls always
   * arrive on the main thread.
   */
  interface Listener {
    fun onLogMessage(msg: String) = Unit

    fun onConnectionStateChanged(connected: Boolean, statusText: String) = Unit

    fun onStationsUpdated() = Unit

    fun onBeaconStatusChanged(text: String) = Unit

    fun onChatUpdated(peerCall: String) = Unit

    fun onGroupUpdated() = Unit

    fun onUnreadMessageStation(callsign: String) = Unit
  }

  /**
   * Double-checked init. The unlocked check on the volatile flag skips the lock after the first
   * call, and the check inside the lock stops two threads from both initializing. Later calls with
   * another context are ignored.
   */
  fun init(context: Context) {
    if (isInitialized) return
    synchronized(this) {
      if (isInitialized) return
      // The application context is kept so the singleton never holds an Activity.
      appContext = context.applicationContext
      settings = SettingsStore.load(context.applicationContext)
      isMuted = settings.isMuted
      initTts(context.applicationContext)
      startTickLoop()
      isInitialized = true
    }
  }

  /**
   * The contains check keeps a listener that registers twice from getting duplicate callbacks.
   */
  fun addListener(l: Listener) {
    if (!listeners.contains(l)) listeners.add(l)
  }

  fun removeListener(l: Listener) {
    listeners.remove(l)
  }

  fun saveSettings() {
    val ctx = appContext ?: return
    SettingsStore.save(ctx, settings)
  }

  /**
   * Persists first, then re-sorts if enabled. It then restarts the beacon timer so a new interval
   * or enabled flag takes effect, and finally notifies.
   */
  fun replaceSettings(newSettings: AppSettings) {
    settings = newSettings
    saveSettings()
    if (settings.autoSortByDistance) sortStationsByDistance()
    rescheduleBeacon()
    notifyStationsUpdated()
  }

  /**
   * Mirrors the flag into settings so it survives a restart, and returns the new state.
   */
  fun toggleMute(): Boolean {
    isMuted = !isMuted
    settings.isMuted = isMuted
    saveSettings()
    return isMuted
  }

  private val availableVoices: MutableList<Voice> = mutableListOf()
  /**
   * Maps an utterance id to a callsign. speakText fills it and onDone drains it to clear the
   * station highlight.
   */
  internal val activeSpeakingCallsigns: MutableMap<String, String> = ConcurrentHashMap()

  private fun initTts(ctx: Context) {
    // ttsReady becomes true only on SUCCESS. Otherwise speakText stays a no-op.
    tts = TextToSpeech(ctx) { status ->
      if (status == TextToSpeech.SUCCESS) {
        ttsReady = true
        availableVoices.clear()
        try {
          // Keeps offline voices plus network voices whose language is English. They are sorted by
          // locale display name, then by voice name, so the list order is stable.
          tts?.voices?.filter { v -> !v.isNetworkConnectionRequired || v.locale.language == "en" }
            ?.sortedWith(compareBy({ it.locale.displayName }, { it.name }))
            ?.forEach { availableVoices.add(it) }
        } catch (e: Exception) {
          // Ignore
        }

        // A finished utterance clears its station's highlight 3.5 s later. onError takes the same
        // path, so a failed utterance does not leave the station highlighted.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
          override fun onStart(utteranceId: String?) {
          }

          override fun onDone(utteranceId: String?) {
            if (utteranceId != null) {
              val call = activeSpeakingCallsigns.remove(utteranceId)
              if (call != null) {
                scheduleHighlightClear(call, 3500L)
              }
            }
          }

          @Deprecated("Deprecated in Java")
          override fun onError(utteranceId: String?) {
            onDone(utteranceId)
          }
        })
      }
    }
  }

  /**
   * "System Default" comes first, then de-duplicated "name (languageTag)" strings. These are
   * exactly the strings findVoiceByName accepts back.
   */
  fun getVoiceNames(): List<String> {
    val names = mutableListOf("System Default")
    availableVoices.forEach { v ->
      val disp = "${v.name} (${v.locale.toLanguageTag()})"
      if (!names.contains(disp)) names.add(disp)
    }
    return names
  }

  /**
   * Accepts either the display string or the raw voice name. Blank or "System Default" gives null,
   * and speakText then falls back to US English.
   */
  private fun findVoiceByName(nameStr: String): Voice? {
    if (nameStr.isBlank() || nameStr == "System Default") return null
    return availableVoices.firstOrNull { v ->
      val disp = "${v.name} (${v.locale.toLanguageTag()})"
      disp == nameStr || v.name == nameStr
    }
  }

  /**
   * Volume falls linearly from 1.0 at distance 0 to the minimum at maxRange and beyond. Example:
   * minimum 20 %, 2 km, range 5 km gives ratio 0.6 and 0.2 + 0.6 × 0.8 = 0.68. A per-station
   * override beats the global flag, and a non-positive range gives full volume.
   */
  fun computeDistanceVolume(
    distanceKm: Double,
    maxRangeKm: Double,
    stationOverride: Boolean?
  ): Float {
    val useDistVol = stationOverride ?: settings.distanceVolumeEnabled
    if (!useDistVol || maxRangeKm <= 0.0) return 1.0f

    val minVol = settings.distanceVolumeMinPercent.coerceIn(5, 100) / 100.0f
    val ratio = (1.0 - (distanceKm / maxRangeKm)).coerceIn(0.0, 1.0).toFloat()

    return minVol + (ratio * (1.0f - minVol))
  }

  /**
   * Builds a mono 16-bit sine at 22050 Hz on a pool thread, plays it in static mode, and blocks
   * that thread until the tone ends. Mute is checked only when the call is made.
   */
  fun playTone(freqHz: Int, durationMs: Int = 380, volume: Float = 1.0f) {
    if (isMuted) return
    ioExecutor.execute {
      val sampleRate = 22050
      // Example: 380 ms gives 22050 × 0.38 = 8379 samples.
      val numSamples = (sampleRate * (durationMs / 1000.0)).toInt()

      try {
        val buffer = ShortArray(numSamples)
        val freq = freqHz.coerceIn(200, 3000).toDouble()
        val vol = volume.coerceIn(0.05f, 1.0f)

        // Linear fade in and out of up to 400 samples (about 18 ms), which avoids clicks at the
        // tone edges. For 8379 samples, 8379/5 = 1675 is capped to 400.
        val fadeSamples = (numSamples / 5).coerceAtMost(400)

        for (i in 0 until numSamples) {
          val t = i / sampleRate.toDouble()
          val sample = sin(2.0 * Math.PI * freq * t)

          val env = when {
            i < fadeSamples -> i.toFloat() / fadeSamples
            i > (numSamples - fadeSamples) -> (numSamples - i).toFloat() / fadeSamples
            else -> 1.0f
          }

          // Unit sine times volume times envelope stays inside the Short range, so the coercion
          // only guards against rounding.
          buffer[i] = (sample * Short.MAX_VALUE * vol * env).toInt().coerceIn(
            Short.MIN_VALUE.toInt(),
            Short.MAX_VALUE.toInt(),
          ).toShort()
        }

        // The buffer size is samples × 2 because each 16-bit sample takes two bytes.
        val track = AudioTrack.Builder()
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build()
          )
          .setAudioFormat(
            AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setSampleRate(sampleRate)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .build()
          )
          .setBufferSizeInBytes(buffer.size * 2)
          .setTransferMode(AudioTrack.MODE_STATIC)
          .build()

        track.write(buffer, 0, buffer.size)
        track.play()

        // Sleeps 60 ms past the tone so playback completes before stop and release.
        Thread.sleep(durationMs + 60L)
        track.stop()
        track.release()
      } catch (e: Exception) {
        // Ignore
      }
    }
  }

  /**
   * QUEUE_ADD plays alerts in order, without cutting off speech already queued. The chosen voice
   * is set on the shared engine, so it stays for later utterances.
   */
  fun speakText(
    text: String,
    voiceName: String = "",
    volume: Float = 1.0f,
    highlightCallsign: String? = null,
  ) {
    if (isMuted || !ttsReady || text.isBlank()) {
      // Nothing is spoken, so no utterance will clear the highlight that the alert set.
      if (highlightCallsign != null) scheduleHighlightClear(highlightCallsign, 3500L)
      return
    }
    val engine = tts ?: return

    // An empty voiceName falls back to the globally selected voice.
    val targetVoiceName = if (voiceName.isBlank()) settings.selectedVoice else voiceName
    val matched = findVoiceByName(targetVoiceName)

    if (matched != null) {
      engine.voice = matched
    } else {
      engine.language = Locale.US
    }

    // Millisecond time plus a random 0..9998 makes the id. The completion callback uses it to find
    // the callsign to un-highlight.
    val uid = "utt_${System.currentTimeMillis()}_${random.nextInt(9999)}"

    // The highlight is set before speaking, and onDone clears it later.
    if (highlightCallsign != null) {
      activeSpeakingCallsigns[uid] = highlightCallsign
      setStationSpeaking(highlightCallsign, true)
    }

    val params = Bundle().apply {
      // Passed as the engine's volume parameter, clamped like the tone volume.
      putFloat("volume", volume.coerceIn(0.05f, 1.0f))
    }

    engine.speak(text, TextToSpeech.QUEUE_ADD, params, uid)
  }

  /**
   * Looks up the callsign ignoring case. An unknown callsign changes nothing but still notifies.
   */
  private fun setStationSpeaking(callsign: String, speaking: Boolean) {
    synchronized(settings.watchedStations) {
      val s = settings.watchedStations.firstOrNull { it.callsign.equals(callsign, true) }
      if (s != null) {
        s.isSpeaking = speaking
      }
    }
    notifyStationsUpdated()
  }

  internal fun scheduleHighlightClear(callsign: String, delayMs: Long) {
    // The clear runs on the main thread after the delay.
    mainHandler.postDelayed({ setStationSpeaking(callsign, false) }, delayMs)
  }

  /**
   * Unmutes just long enough to enqueue the preview. speakText checks mute only before enqueuing,
   * so the utterance still plays after the flag is restored.
   */
  fun testVoice(
    voiceName: String,
    sampleText: String = "BeaconEar voice check, N0CALL mobile, 1.5 kilometers north.",
  ) {
    val originalMute = isMuted
    isMuted = false
    speakText(sampleText, voiceName, 1.0f, null)
    isMuted = originalMute
  }

  /**
   * Normalizes to trimmed uppercase. Returns false for a blank callsign or a duplicate (ignoring
   * case). Saving and the filter refresh happen outside the lock.
   */
  fun addWatchedStation(rawCall: String): Boolean {
    val call = rawCall.trim().uppercase()
    if (call.isEmpty()) return false

    synchronized(settings.watchedStations) {
      if (!settings.watchedStations.any { it.callsign.equals(call, true) }) {
        settings.watchedStations.add(WatchedStation(call))
      } else {
        return false
      }
    }
    saveSettings()
    // Resending the server filter makes the new callsign's packets arrive without reconnecting.
    if (isConnected) updateAprsFilter()
    notifyStationsUpdated()
    return true
  }

  fun clearUnreadMessage(callsign: String) {
    val call = callsign.trim().uppercase()
    synchronized(settings.watchedStations) {
      val st = settings.watchedStations.find { it.callsign.equals(call, true) }
      if (st != null) {
        st.hasUnreadMessage = false
      }
    }
    notifyStationsUpdated()
  }

  fun removeWatchedStation(call: String) {
    synchronized(settings.watchedStations) {
      settings.watchedStations.removeAll { it.callsign.equals(call, true) }
    }
    saveSettings()
    if (isConnected) updateAprsFilter()
    notifyStationsUpdated()
  }

  /**
   * Out-of-range indices leave the list unchanged, but settings are still saved. Listeners are not
   * notified.
   */
  fun moveWatchedStation(fromPos: Int, toPos: Int) {
    synchronized(settings.watchedStations) {
      if (fromPos in settings.watchedStations.indices && toPos in settings.watchedStations.indices) {
        val item = settings.watchedStations.removeAt(fromPos)
        settings.watchedStations.add(toPos, item)
      }
    }
    saveSettings()
  }

  /**
   * Stations with no distance sort last because they use MAX_VALUE.
   */
  fun sortStationsByDistance() {
    synchronized(settings.watchedStations) {
      settings.watchedStations.sortWith(
        compareBy { it.distanceKm ?: Double.MAX_VALUE },
      )
    }
    notifyStationsUpdated()
  }

  /**
   * Does nothing while own position is unknown. Stations without a position keep their old
   * distance and bearing.
   */
  fun recalculateAllDistances() {
    val myLat = settings.myLatitude ?: return
    val myLon = settings.myLongitude ?: return
    synchronized(settings.watchedStations) {
      settings.watchedStations.forEach { st ->
        val lat = st.latitude
        val lon = st.longitude
        if (lat != null && lon != null) {
          val dist = GeoMath.haversineKm(myLat, myLon, lat, lon)
          val brg = GeoMath.bearingDegrees(myLat, myLon, lat, lon)
          st.distanceKm = dist
          st.bearingDeg = brg
          st.cardinalDir = GeoMath.toCardinal8(brg)
        }
      }
    }
    if (settings.autoSortByDistance) {
      sortStationsByDistance()
    } else {
      notifyStationsUpdated()
    }
  }

  /**
   * Called on the connection thread. A packet from own callsign updates own position first, when
   * auto position is on. Packets from unwatched stations stop at the lookup below.
   */
  private fun handlePositionPacket(pkt: AprsPositionPacket) {
    if (settings.useAutoMyPosition && !settings.myCallsign.isBlank() &&
      pkt.callsign.equals(settings.myCallsign, true)
    ) {
      settings.myLatitude = pkt.latitude
      settings.myLongitude = pkt.longitude
      saveSettings()
      recalculateAllDistances()
    }

    // Only the lookup holds the lock. The station's fields are changed afterwards, outside it.
    val st = synchronized(settings.watchedStations) {
      settings.watchedStations.find { it.callsign.equals(pkt.callsign, true) }
    } ?: return

    val now = System.currentTimeMillis()

    st.latitude = pkt.latitude
    st.longitude = pkt.longitude

    // Without own position, distance is not updated. A station that was never measured then makes
    // evaluateStationAlert return early.
    val myLat = settings.myLatitude
    val myLon = settings.myLongitude
    if (myLat != null && myLon != null) {
      val dist = GeoMath.haversineKm(myLat, myLon, pkt.latitude, pkt.longitude)
      val brg = GeoMath.bearingDegrees(myLat, myLon, pkt.latitude, pkt.longitude)
      st.distanceKm = dist
      st.bearingDeg = brg
      st.cardinalDir = GeoMath.toCardinal8(brg)
    }
    st.lastHeardMs = now

    // A blank comment keeps the previous one.
    if (pkt.comment.isNotBlank()) {
      st.lastComment = pkt.comment
    }

    if (settings.autoSortByDistance) {
      sortStationsByDistance()
    }

    // Alerts are evaluated after any re-sort and before the single notify.
    evaluateStationAlert(st, now)
    notifyStationsUpdated()
  }

  /**
   * Close and far zones are handled independently. Each fires on entry, and fires again while the
   * station stays in the zone whenever the cooldown has elapsed.
   */
  private fun evaluateStationAlert(st: WatchedStation, nowMs: Long) {
    if (!st.isEnabled || !settings.voiceEnabled || isMuted) return

    val dist = st.distanceKm ?: return
    val cooldownMs = settings.cooldownSeconds * 1000L
    val hyst = settings.distanceVolumeHysteresisKm.coerceAtLeast(0.0)
    // Spoken name: the tag if set, otherwise the callsign with dashes spelled out
    val spokenName = st.tag?.takeIf { it.isNotBlank() } ?: st.callsign.replace("-", " dash ")
    // Close range: the station's own minimum distance if positive, otherwise the global alert distance
    val rangeKm = st.minDistanceKm?.takeIf { it > 0.0 } ?: settings.alertDistanceKm

    // --- 1. CLOSE ALERT (Approach / Arrive) ---
    val closeType = if (st.alertType == AlertType.DEFAULT) AlertType.VOICE else st.alertType

    if (dist <= rangeKm && closeType != AlertType.OFF) {
      // True when nothing was spoken yet or the cooldown has passed. Example with a 60 s cooldown:
      // spoken at 0 s, silent at 45 s, repeated at 70 s.
      val cooldownPassed = st.lastSpokenMs == null || (nowMs - st.lastSpokenMs!!) >= cooldownMs

      if (!st.wasInRange || cooldownPassed) {
        st.wasInRange = true
        st.lastSpokenMs = nowMs

        // Track volume consistency for hysteresis
        val prevVolumeDistKm = st.lastVolumeDistKm
        // The volume distance changes only after a move of at least hyst. With hyst 0.5 and a
        // previous value of 2.0, a reading of 2.3 keeps 2.0, while 2.6 updates it to 2.6.
        val effDist =
          if (prevVolumeDistKm == null || abs(dist - prevVolumeDistKm) >= hyst) {
            st.lastVolumeDistKm = dist
            dist
          } else prevVolumeDistKm

        val vol = computeDistanceVolume(effDist, rangeKm, st.distanceVolumeOverride)
        val voice = st.customVoice ?: ""
        val freq = st.toneHz

        // Locale.US keeps the decimal point a dot. The distance is given to one decimal.
        val text = String.format(
          Locale.US,
          "$spokenName is %.1f kilometers ${st.cardinalDir}",
          dist,
        )
        triggerZoneAlert(st, closeType, voice, freq, vol, text)
      }
    } else if (dist > rangeKm) {
      st.wasInRange = false
    }

    // --- 2. FAR AWAY ALERT (Departure / Left) ---
    val farRangeKm = st.maxDistanceKm
    // The far zone defaults to a tone, while the close zone defaults to voice.
    val farType = if (st.farAlertType == AlertType.DEFAULT) AlertType.TONE else st.farAlertType

    // Needs a positive maxDistanceKm. Far alerts always use full volume.
    if (farRangeKm != null && farRangeKm > 0.0 && dist >= farRangeKm && farType != AlertType.OFF) {
      val farCooldownPassed = st.lastFarSpokenMs == null || (nowMs - st.lastFarSpokenMs!!) >= cooldownMs

      if (!st.wasInFarRange || farCooldownPassed) {
        st.wasInFarRange = true
        st.lastFarSpokenMs = nowMs

        val voice = st.farVoice ?: ""
        val freq = st.farToneHz

        val farText = String.format(
          Locale.US,
          "$spokenName is farther than %.1f kilometers ${st.cardinalDir}",
          dist,
        )
        triggerZoneAlert(st, farType, voice, freq, 1.0f, farText)
      }
    } else if (farRangeKm != null && dist < farRangeKm) {
      st.wasInFarRange = false
    }
  }

  /**
   * Highlights the station first. Each branch arranges its own clear: a scheduled clear for tones
   * and others, and utterance completion for speech.
   */
  private fun triggerZoneAlert(
    st: WatchedStation,
    type: AlertType,
    voice: String,
    freq: Int,
    vol: Float,
    text: String,
  ) {
    setStationSpeaking(st.callsign, true)
    when (type) {
      AlertType.TONE -> {
        playTone(freq, 420, vol)
        scheduleHighlightClear(st.callsign, 3500L)
      }

      AlertType.VOICE -> {
        speakText(text, voice, vol, st.callsign)
      }

      AlertType.VOICE_AND_TONE -> {
        playTone(freq, 320, vol)
        // Speech waits 360 ms so the 320 ms tone finishes first.
        mainHandler.postDelayed({ speakText(text, voice, vol, st.callsign) }, 360)
      }

      else -> scheduleHighlightClear(st.callsign, 3500L)
    }
  }

  /**
   * A second call returns at once while connected or connecting. The state flags are set before
   * the loop starts, and callsign and passcode are required.
   */
  fun connect() {
    if (isConnected || isConnecting) return
    if (settings.myCallsign.isBlank() || settings.passcode.isBlank()) {
      statusText = "Set Callsign & Passcode"
      notifyConnectionChanged()
      return
    }

    wantConnected = true
    isConnecting = true
    statusText = "Connecting..."
    notifyConnectionChanged()

    val session = ++connectSession
    ioExecutor.execute {
      runConnectionLoop(session)
    }
  }

  /**
   * Clearing wantConnected and then closing the socket unblocks readLine in the loop. The loop
   * then exits instead of reconnecting.
   */
  fun disconnect() {
    wantConnected = false
    isConnecting = false
    isConnected = false
    statusText = "Disconnected"
    closeSocket()
    stopBeaconTimer()
    notifyConnectionChanged()
  }

  /**
   * Each close has its own try, so a failure closing the writer does not skip closing the socket.
   */
  private fun closeSocket() {
    try {
      writer?.close()
    } catch (e: Exception) {
    }
    try {
      socket?.close()
    } catch (e: Exception) {
    }
    writer = null
    socket = null
  }

  /**
   * Example: watched STN1 plus own N0CALL, channel ODC and a set position give "b/STN1/N0CALL
   * g/N0CALL/ODC r/45.123/-75.000/100". Parts without data are omitted.
   */
  private fun buildFilterString(): String {
    val calls: MutableList<String>
    synchronized(settings.watchedStations) {
      // Copies the callsigns under the lock, then builds the string outside it.
      calls = settings.watchedStations.map { it.callsign.trim().uppercase() }
        .filter { it.isNotEmpty() }.toMutableList()
    }
    val myCall = settings.myCallsign.trim().uppercase()
    // Own callsign is added so own position packets arrive, which the auto-position logic needs.
    if (myCall.isNotEmpty() && !calls.contains(myCall)) {
      calls.add(myCall)
    }

    val filterParts = mutableListOf<String>()
    if (calls.isNotEmpty()) {
      filterParts.add("b/${calls.joinToString("/")}")
    }
    if (myCall.isNotEmpty()) {
      val chan = settings.groupChannel.ifBlank { "ODC" }
      filterParts.add("g/$myCall/$chan")
    }

    val lat = settings.myLatitude
    val lon = settings.myLongitude
    if (lat != null && lon != null) {
      // Locale.US with three decimals and a fixed range of 100 around own position.
      filterParts.add(String.format(Locale.US, "r/%.3f/%.3f/100", lat, lon))
    }

    return filterParts.joinToString(" ")
  }

  /**
   * Sent as a "#filter" command on the open connection. Does nothing when disconnected.
   */
  fun updateAprsFilter() {
    if (!isConnected) return
    sendRawLine("#filter ${buildFilterString()}")
  }

  /**
   * Each pass connects with a 10 s timeout, logs in with the filter, marks the state connected,
   * starts the beacon, and reads until EOF or error. Then it waits 5 s before the next try.
   */
  private fun runConnectionLoop(session: Int) {
    fun live() = wantConnected && session == connectSession
    while (live()) {
      try {
        val sock = Socket()
        sock.connect(InetSocketAddress("rotate.aprs2.net", 14580), 10000)
        if (!live()) {
          sock.close()
          break
        }
        // If the server stays silent for 90 s, readLine throws and the loop reconnects.
        sock.soTimeout = 90000
        socket = sock

        val w = BufferedWriter(OutputStreamWriter(sock.getOutputStream(), Charsets.US_ASCII))
        writer = w
        val r = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.US_ASCII))

        val myCall = settings.myCallsign.trim().uppercase()
        val pass = settings.passcode.trim()
        val filter = buildFilterString()

        // The APRS-IS login line carries the callsign, passcode, software version and initial
        // filter.
        w.write("user $myCall pass $pass vers BeaconEar-Android 0.22 filter $filter\r\n")
        w.flush()

        isConnecting = false
        isConnected = true
        statusText = "Connected ($myCall)"
        notifyConnectionChanged()
        // rescheduleBeacon needs isConnected, so it must run after that flag is set.
        rescheduleBeacon()

        while (live()) {
          // Null means the server closed the stream. The break leads to cleanup, the 5 s wait and
          // a reconnect.
          val line = r.readLine() ?: break
          // Lines starting with "#" are server comments and are skipped.
          if (line.startsWith("#")) continue
          processAprsLine(line)
        }
      } catch (e: Exception) {
        if (live()) {
          isConnected = false
          isConnecting = true
          statusText = "Reconnecting..."
          notifyConnectionChanged()
        }
      } finally {
        // Clears the socket and writer, so sends fail fast between attempts. A replaced loop leaves
        // them to the new session.
        if (session == connectSession) closeSocket()
      }
      if (!live()) break
      try {
        Thread.sleep(5000)
      } catch (e: InterruptedException) {
        break
      }
    }
    // Reached once wantConnected is false, or once a later connect has replaced this loop, which
    // then leaves the state to the new loop.
    if (session != connectSession) return
    isConnected = false
    isConnecting = false
    statusText = "Disconnected"
    notifyConnectionChanged()
  }

  /**
   * Serializes writes from pool threads, scheduler threads and callers, so lines never interleave.
   * CRLF is added when missing.
   */
  @Synchronized
  fun sendRawLine(line: String): Boolean {
    val w = writer ?: return false
    return try {
      val fmt = if (line.endsWith("\r\n")) line else "$line\r\n"
      w.write(fmt)
      w.flush()
      true
    } catch (e: Exception) {
      false
    }
  }

  /**
   * Message parsing is tried first. A position is parsed only if the line is not a message.
   */
  private fun processAprsLine(line: String) {
    val msg = AprsParser.parseMessage(line)
    if (msg != null) {
      handleIncomingMessage(msg)
      return
    }
    val pos = AprsParser.parsePosition(line)
    if (pos != null) {
      handlePositionPacket(pos)
    }
  }

  fun formatTime(ms: Long): String {
    // A new SimpleDateFormat per call, because that class is not thread-safe and this is called
    // from pool threads.
    return SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(ms))
  }

  /**
   * Returns a copy, so callers can iterate without holding the lock.
   */
  fun getDmHistory(peerCall: String): List<ChatEntry> {
    synchronized(dmHistories) {
      return dmHistories[peerCall.uppercase()]?.toList() ?: emptyList()
    }
  }

  fun clearDmHistory(peerCall: String) {
    synchronized(dmHistories) { dmHistories[peerCall.uppercase()]?.clear() }
    notifyChatUpdated(peerCall.uppercase())
  }

  fun getGroupHistorySnapshot(): List<ChatEntry> {
    synchronized(groupHistory) {
      return groupHistory.toList()
    }
  }

  fun clearGroupHistory() {
    synchronized(groupHistory) { groupHistory.clear() }
    notifyGroupUpdated()
  }

  /**
   * Drops entries older than one hour, then returns the remaining callsigns sorted.
   */
  fun getGroupRosterSnapshot(): List<String> {
    val now = System.currentTimeMillis()
    val cutoff = now - (60 * 60 * 1000L)
    synchronized(groupRoster) {
      groupRoster.entries.removeIf { it.value < cutoff }
      return groupRoster.keys.sorted()
    }
  }

  /**
   * Ids run 101 up to 89999, then wrap to 0.
   */
  private fun nextMsgId(): String {
    msgSeq = (msgSeq + 1) % 90000
    return msgSeq.toString()
  }

  /**
   * Ignores a blank target or text. Adds a "Sending..." entry, registers the pending message, then
   * starts the first transmission. The sender label falls back to "ME".
   */
  fun sendDirectMessage(toCallRaw: String, textRaw: String) {
    val toCall = toCallRaw.trim().uppercase()
    val text = textRaw.trim()
    if (toCall.isEmpty() || text.isEmpty()) return

    val msgId = nextMsgId()
    val timeNow = System.currentTimeMillis()
    val fromUs = settings.myCallsign.ifBlank { "ME" }

    val entry = ChatEntry(timeNow, fromUs, text, true, msgId, "Sending...", false)
    synchronized(dmHistories) {
      dmHistories.getOrPut(toCall) { mutableListOf() }.add(entry)
    }
    notifyChatUpdated(toCall)

    val pending = PendingMsg(msgId, toCall, text, System.currentTimeMillis())
    synchronized(pendingDms) { pendingDms[msgId] = pending }

    transmitDmAttempt(pending)
  }

  /**
   * Each attempt sends the line and then either schedules the next retry or marks the message as
   * finally unacknowledged.
   */
  private fun transmitDmAttempt(pending: PendingMsg) {
    ioExecutor.execute {
      val myCall = settings.myCallsign.trim().uppercase()
      if (myCall.isEmpty()) return@execute

      // The addressee is padded to 9 characters. Example: "AB1" becomes "AB1" plus six spaces.
      val toPadded = pending.toCall.padEnd(9, ' ')
      // The line is source, path, "::", the padded addressee, ":", the text, then "{" and the
      // message id.
      val line = "$myCall>APBE22,TCPIP*::$toPadded:${pending.text}{${pending.id}"
      if (sendRawLine(line)) pending.sent = true

      val retryIdx = pending.retryCount
      // A retry happens only if the message is still pending and not acked. An ACK or REJ removes
      // it from pendingDms, which stops the chain. Badges read "Retry 1/4" through "Retry 4/4".
      if (retryIdx < backoffSec.size) {
        val waitS = backoffSec[retryIdx]
        scheduler.schedule(
          {
            val stillWaiting = synchronized(pendingDms) { pendingDms[pending.id] }
            if (stillWaiting != null && !stillWaiting.acked) {
              stillWaiting.retryCount++
              updateDmStatus(
                stillWaiting.toCall,
                stillWaiting.id,
                "Retry ${stillWaiting.retryCount}/${backoffSec.size}...",
                false,
              )
              transmitDmAttempt(stillWaiting)
            }
          },
          waitS.toLong(),
          TimeUnit.SECONDS,
        )
      } else {
        // The entry is kept for 30 minutes after the last send, so a late ACK or REJ can still
        // find it. A message that no attempt could write, for lack of a connection, is not sent.
        val badge = if (pending.sent) "Sent (unACKed)" else "Not sent"
        updateDmStatus(pending.toCall, pending.id, badge, false)
        scheduler.schedule(
          {
            synchronized(pendingDms) { pendingDms.remove(pending.id) }
          },
          30,
          TimeUnit.MINUTES,
        )
      }
    }
  }

  /**
   * peerCall must match the history key exactly. An unknown id changes nothing but still notifies.
   */
  private fun updateDmStatus(peerCall: String, msgId: String, newBadge: String, acked: Boolean) {
    synchronized(dmHistories) {
      val e = dmHistories[peerCall]?.find { it.msgId == msgId }
      if (e != null) {
        e.ackBadge = newBadge
        e.isAcked = acked
      }
    }
    notifyChatUpdated(peerCall)
  }

  /**
   * Group messages get no ACK tracking, so the entry is marked "Sent" at once. Own callsign is
   * refreshed in the roster.
   */
  fun sendGroupMessage(textRaw: String) {
    val text = textRaw.trim()
    if (text.isEmpty()) return
    val myCall = settings.myCallsign.trim().uppercase()
    if (myCall.isEmpty()) return

    val mid = nextMsgId()
    val entry = ChatEntry(System.currentTimeMillis(), myCall, text, true, mid, "Sent", false)
    synchronized(groupHistory) { groupHistory.add(entry) }
    synchronized(groupRoster) { groupRoster[myCall] = System.currentTimeMillis() }
    notifyGroupUpdated()

    ioExecutor.execute {
      val grp = settings.groupChannel.ifBlank { "ODC" }.padEnd(9, ' ')
      val line = "$myCall>APBE22,TCPIP*::$grp:$text{$mid"
      sendRawLine(line)
    }
  }

  private fun handleIncomingMessage(msg: AprsMessagePacket) {
    val myCall = settings.myCallsign.trim().uppercase()
    val group = settings.groupChannel.ifBlank { "ODC" }

    // The group channel is checked before the addressee check, so group traffic never goes through
    // the DM path.
    if (msg.toCall.equals(group, true)) {
      // Own group messages echoed back are ignored.
      if (msg.fromCall.equals(myCall, true)) return
      // The key is sender, id and text. Messages without an id are de-duplicated on text alone.
      val dedupKey = "${msg.fromCall}:${msg.msgId ?: ""}:${msg.text}"
      synchronized(seenGroupMsgIds) {
        if (seenGroupMsgIds.contains(dedupKey)) return
        seenGroupMsgIds.add(dedupKey)
        if (seenGroupMsgIds.size > 300) {
          val it = seenGroupMsgIds.iterator()
          if (it.hasNext()) {
            it.next()
            it.remove()
          }
        }
      }
      synchronized(groupRoster) { groupRoster[msg.fromCall] = System.currentTimeMillis() }
      synchronized(groupHistory) {
        groupHistory.add(
          ChatEntry(
            System.currentTimeMillis(),
            msg.fromCall,
            msg.text,
            false,
            msg.msgId,
          ),
        )
      }
      notifyGroupUpdated()

      if (settings.speakIncomingChat && settings.voiceEnabled && !isMuted) {
        val txt = "Group message from ${msg.fromCall.replace("-", " dash ")}: ${msg.text}"
        speakText(txt)
      }
      return
    }

    // Messages to other addressees are dropped. With no own callsign set, every non-group message
    // passes.
    if (myCall.isNotEmpty() && !msg.toCall.equals(myCall, true)) return

    val mId = msg.msgId

    // Removing the pending entry stops further retries, and the badge becomes "ACKed".
    if (msg.isAck && !mId.isNullOrEmpty()) {
      val p = synchronized(pendingDms) { pendingDms.remove(mId) }
      p?.acked = true
      val peer = p?.toCall ?: msg.fromCall
      updateDmStatus(peer, mId, "ACKed", true)
      return
    }

    // A reject also stops retries. The peer falls back to the sender when the id is no longer
    // pending.
    if (msg.isRej && !mId.isNullOrEmpty()) {
      val p = synchronized(pendingDms) { pendingDms.remove(mId) }
      val peer = p?.toCall ?: msg.fromCall
      updateDmStatus(peer, mId, "Rejected", false)
      return
    }

    // Every incoming message with an id gets an ack line sent back to the sender.
    if (!mId.isNullOrEmpty() && myCall.isNotEmpty()) {
      ioExecutor.execute {
        val replyTo = msg.fromCall.padEnd(9, ' ')
        val ackLine = "$myCall>APBE22,TCPIP*::$replyTo:ack$mId"
        sendRawLine(ackLine)
      }
    }

    val entry = ChatEntry(System.currentTimeMillis(), msg.fromCall, msg.text, false, mId)
    synchronized(dmHistories) {
      // A retry of a message already shown (our ack was lost) is acked again above, but not added,
      // flagged, chimed or spoken twice.
      val seen = !mId.isNullOrEmpty() && dmHistories[msg.fromCall].orEmpty()
        .any { !it.isOutgoing && it.msgId == mId && it.text == msg.text }
      if (seen) return
      dmHistories.getOrPut(msg.fromCall) { mutableListOf() }.add(entry)
    }

    // When the sender's chat is open, the unread flag and the auto-add are skipped.
    val isChatWindowActiveForPeer = activeChatPeer?.equals(msg.fromCall, true) == true
    var autoAddedButUnseen = false

    if (!isChatWindowActiveForPeer) {
      synchronized(settings.watchedStations) {
        val existing = settings.watchedStations.find { it.callsign.equals(msg.fromCall, true) }
        if (existing == null) {
          // An unknown sender is added as an enabled watched station with an unread flag. It is
          // saved and the filter is updated, so its position packets start arriving.
          val newStation = WatchedStation(msg.fromCall, isEnabled = true, hasUnreadMessage = true)
          settings.watchedStations.add(newStation)
          autoAddedButUnseen = true
        } else {
          existing.hasUnreadMessage = true
        }
      }

      if (autoAddedButUnseen) {
        saveSettings()
        if (isConnected) updateAprsFilter()
      }

      notifyStationsUpdated()
      mainHandler.post { listeners.forEach { it.onUnreadMessageStation(msg.fromCall) } }
    }

    notifyChatUpdated(msg.fromCall)

    if (settings.voiceEnabled && !isMuted) {
      // A 1046 Hz chime of 260 ms. Speech is posted 300 ms later so it follows the chime.
      playTone(1046, 260, 0.9f)
      if (settings.speakIncomingChat) {
        mainHandler.postDelayed(
          {
            val txt = "Message from ${msg.fromCall.replace("-", " dash ")}: ${msg.text}"
            speakText(txt)
          },
          300,
        )
      }
    }
  }

  /**
   * Cancels any existing timer. The first beacon comes after one full interval, not at once, with
   * a minimum interval of one minute.
   */
  fun rescheduleBeacon() {
    stopBeaconTimer()
    if (!isConnected || !settings.beaconEnabled) return
    val mins = settings.beaconIntervalMinutes.coerceAtLeast(1).toLong()
    beaconTask = scheduler.scheduleAtFixedRate(
      { sendBeaconNow() },
      mins,
      mins,
      TimeUnit.MINUTES,
    )
  }

  private fun stopBeaconTimer() {
    // cancel(false) lets a send that is already running finish.
    beaconTask?.cancel(false)
    beaconTask = null
  }

  /**
   * The checks run on the caller's thread. Building and sending the packet happen on the pool.
   */
  fun sendBeaconNow() {
    if (!isConnected || settings.myCallsign.isBlank()) {
      notifyBeaconStatus("Connect first to beacon")
      return
    }
    val lat = settings.myLatitude
    val lon = settings.myLongitude
    if (lat == null || lon == null) {
      notifyBeaconStatus("Set Lat/Lon before beaconing")
      return
    }

    ioExecutor.execute {
      val comment = nextBeaconComment()
      val packet = AprsParser.formatPositionPacket(
        settings.myCallsign,
        lat,
        lon,
        settings.beaconSymbolTable,
        settings.beaconSymbolCode,
        comment,
      )
      val ok = sendRawLine(packet)
      val nowStr = formatTime(System.currentTimeMillis())
      notifyBeaconStatus(if (ok) "Beaconed at $nowStr" else "Beacon failed")
    }
  }

  /**
   * Blank comments are dropped, and an empty list gives the default text. Sequential mode cycles
   * through the list: with [A,B,C], A, B, C, A.
   */
  private fun nextBeaconComment(): String {
    val comments = settings.beaconComments.filter { it.isNotBlank() }
    if (comments.isEmpty()) return "BeaconEar Android"
    return if (settings.beaconRandomComment) {
      comments[random.nextInt(comments.size)]
    } else {
      val idx = beaconCycleIndex % comments.size
      beaconCycleIndex++
      comments[idx]
    }
  }

  /**
   * A GPS fix replaces own position, persists it and recomputes every station.
   */
  fun updateLocationFromGps(lat: Double, lon: Double) {
    settings.myLatitude = lat
    settings.myLongitude = lon
    saveSettings()
    recalculateAllDistances()
  }

  /**
   * Queries the public ip-api.com service on the pool. Success stores the position and recomputes
   * distances. Failure reports the current position (or 0.0) with an error text. The callback
   * always runs on the main thread.
   */
  fun detectLocationByIp(callback: (success: Boolean, lat: Double, lon: Double, cityName: String) -> Unit) {
    ioExecutor.execute {
      try {
        val conn = URL("http://ip-api.com/json/").openConnection()
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(text)
        // Only a "success" status is trusted to carry lat and lon.
        if (json.optString("status") == "success") {
          val lat = json.getDouble("lat")
          val lon = json.getDouble("lon")
          val city = json.optString("city", "")

          settings.myLatitude = lat
          settings.myLongitude = lon
          saveSettings()
          recalculateAllDistances()

          mainHandler.post { callback(true, lat, lon, city) }
        } else {
          mainHandler.post {
            callback(
              false,
              settings.myLatitude ?: 0.0,
              settings.myLongitude ?: 0.0,
              "Lookup failed",
            )
          }
        }
      } catch (e: Exception) {
        mainHandler.post {
          callback(
            false,
            settings.myLatitude ?: 0.0,
            settings.myLongitude ?: 0.0,
            e.message ?: "Error",
          )
        }
      }
    }
  }

  /**
   * Once per second, notifies listeners while at least one station has been heard. Any previous
   * tick task is cancelled first.
   */
  private fun startTickLoop() {
    tickTask?.cancel(false)
    tickTask = scheduler.scheduleAtFixedRate(
      {
        val hasActive = synchronized(settings.watchedStations) {
          settings.watchedStations.any { (it.lastHeardMs ?: 0L) > 0L }
        }
        if (hasActive) {
          notifyStationsUpdated()
        }
      },
      1,
      1,
      TimeUnit.SECONDS,
    )
  }

  /**
   * The posted lambda reads isConnected and statusText when it runs on the main thread, not when
   * it was posted.
   */
  private fun notifyConnectionChanged() {
    mainHandler.post {
      listeners.forEach {
        it.onConnectionStateChanged(
          isConnected,
          statusText,
        )
      }
    }
  }

  private fun notifyStationsUpdated() {
    mainHandler.post { listeners.forEach { it.onStationsUpdated() } }
  }

  private fun notifyChatUpdated(peerCall: String) {
    mainHandler.post { listeners.forEach { it.onChatUpdated(peerCall) } }
  }

  private fun notifyGroupUpdated() {
    mainHandler.post { listeners.forEach { it.onGroupUpdated() } }
  }

  private fun notifyBeaconStatus(text: String) {
    mainHandler.post { listeners.forEach { it.onBeaconStatusChanged(text) } }
  }
}
