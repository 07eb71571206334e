/*
 * Saves AppSettings as one indented JSON file in the app's private files directory and loads it
 * back. load reads the file text and passes it to fromJson, and save writes the output of toJson.
 * Both converters must use the same PascalCase key names, because a key renamed on only one side
 * makes the saved value quietly fall back to its default. Watched-station callsigns are cleaned up
 * only when loading, not when saving.
 */
package com.fennovo.beaconear

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

object SettingsStore {

    /**
     * Built fresh on each call, so load and save always use the same path under filesDir.
     */
    private fun file(ctx: Context): File = File(ctx.filesDir, "settings.json")

    // Fail-open: a missing/corrupt settings file silently falls back to defaults.
    fun load(ctx: Context): AppSettings {
        val f = file(ctx)
        // On a first run there is no file yet, so defaults are returned and nothing is written
        // until save is called.
        if (!f.exists()) return AppSettings()
        return try {
            // If any part of fromJson fails, such as malformed JSON or a station element that is
            // not an object, the whole file is dropped instead of keeping the parts that parsed.
            fromJson(f.readText())
        } catch (_: Exception) {
            AppSettings()
        }
    }

    // Fail-open: write failures are silently ignored.
    fun save(ctx: Context, s: AppSettings) {
        try {
            // Each save rewrites the full document from toJson and replaces whatever the file held
            // before.
            file(ctx).writeText(toJson(s))
        } catch (_: Exception) {
            // ignore write failures
        }
    }

    fun toJson(s: AppSettings): String {
        val o = JSONObject()
        o.put("MyCallsign", s.myCallsign)
        o.put("Passcode", s.passcode)
        o.put("GroupChannel", s.groupChannel)
        // A null coordinate is left out instead of being written as JSON null, so fromJson finds
        // the key missing and uses the default coordinate.
        if (s.myLatitude != null) o.put("MyLatitude", s.myLatitude)
        if (s.myLongitude != null) o.put("MyLongitude", s.myLongitude)
        o.put("UseAutoMyPosition", s.useAutoMyPosition)
        o.put("AutoConnectOnStart", s.autoConnectOnStart)
        o.put("SelectedVoice", s.selectedVoice)
        o.put("VoiceEnabled", s.voiceEnabled)
        o.put("SpeakIncomingChat", s.speakIncomingChat)
        o.put("IsMuted", s.isMuted)
        o.put("AutoSortByDistance", s.autoSortByDistance)
        o.put("AlertDistanceKm", s.alertDistanceKm)
        o.put("CooldownSeconds", s.cooldownSeconds)
        o.put("DistanceVolumeEnabled", s.distanceVolumeEnabled)
        o.put("DistanceVolumeMinPercent", s.distanceVolumeMinPercent)
        o.put("DistanceVolumeHysteresisKm", s.distanceVolumeHysteresisKm)
        o.put("BeaconEnabled", s.beaconEnabled)
        o.put("BeaconIntervalMinutes", s.beaconIntervalMinutes)
        o.put("BeaconSymbolTable", s.beaconSymbolTable)
        o.put("BeaconSymbolCode", s.beaconSymbolCode)
        o.put("BeaconRandomComment", s.beaconRandomComment)
        o.put("BeaconComments", JSONArray(s.beaconComments))
        o.put("CannedMessages", JSONArray(s.cannedMessages))

        val arr = JSONArray()
        for (st in s.watchedStations) {
            val so = JSONObject()
            so.put("Callsign", st.callsign)
            if (st.tag != null) so.put("Tag", st.tag)
            so.put("IsEnabled", st.isEnabled)
            if (st.minDistanceKm != null) so.put("MinDistanceKm", st.minDistanceKm)
            if (st.maxDistanceKm != null) so.put("MaxDistanceKm", st.maxDistanceKm)
            if (st.customVoice != null) so.put("CustomVoice", st.customVoice)
            // Alert types are stored as their numeric code and turned back into values by
            // AlertType.fromCode when loading.
            so.put("AlertType", st.alertType.code)
            so.put("ToneHz", st.toneHz)
            so.put("FarAlertType", st.farAlertType.code)
            if (st.farVoice != null) so.put("FarVoice", st.farVoice)
            so.put("FarToneHz", st.farToneHz)
            // Like the other nullable station fields, an unset override is left out, and fromJson
            // reads it back as null.
            if (st.distanceVolumeOverride != null) {
                so.put("DistanceVolumeOverride", st.distanceVolumeOverride)
            }
            arr.put(so)
        }
        o.put("WatchedStations", arr)

        // Indented output with 2 spaces.
        return o.toString(2)
    }

    // Lenient decoding: missing keys fall back to built-in defaults.
    fun fromJson(json: String): AppSettings {
        // Text that is not a JSON object throws here, and the exception is caught only by load.
        val o = JSONObject(json)
        // This default instance supplies the fallbacks for the coordinates and the list fields,
        // while the scalar fallbacks below are written as literals.
        val d = AppSettings()

        // The opt* getters return the given fallback when a key is missing. The nullable fields
        // check has and isNull first, because getDouble and getString throw on a missing key and
        // an explicit JSON null must become Kotlin null. An empty array is kept as an empty list,
        // because only a missing key triggers the elvis fallback.
        return AppSettings(
            myCallsign = o.optString("MyCallsign", "N0CAL-1"),
            passcode = o.optString("Passcode", "-1"),
            groupChannel = o.optString("GroupChannel", "ODC"),
            myLatitude = if (o.has("MyLatitude") && !o.isNull("MyLatitude")) o.getDouble("MyLatitude") else d.myLatitude,
            myLongitude = if (o.has("MyLongitude") && !o.isNull("MyLongitude")) o.getDouble("MyLongitude") else d.myLongitude,
            useAutoMyPosition = o.optBoolean("UseAutoMyPosition", true),
            autoConnectOnStart = o.optBoolean("AutoConnectOnStart", false),
            selectedVoice = o.optString("SelectedVoice", ""),
            voiceEnabled = o.optBoolean("VoiceEnabled", true),
            speakIncomingChat = o.optBoolean("SpeakIncomingChat", true),
            isMuted = o.optBoolean("IsMuted", false),
            autoSortByDistance = o.optBoolean("AutoSortByDistance", false),
            alertDistanceKm = o.optDouble("AlertDistanceKm", 25.0),
            cooldownSeconds = o.optInt("CooldownSeconds", 60),
            distanceVolumeEnabled = o.optBoolean("DistanceVolumeEnabled", false),
            distanceVolumeMinPercent = o.optInt("DistanceVolumeMinPercent", 20),
            distanceVolumeHysteresisKm = o.optDouble("DistanceVolumeHysteresisKm", 0.5),
            beaconEnabled = o.optBoolean("BeaconEnabled", false),
            beaconIntervalMinutes = o.optInt("BeaconIntervalMinutes", 10),
            beaconSymbolTable = o.optString("BeaconSymbolTable", "/"),
            beaconSymbolCode = o.optString("BeaconSymbolCode", "-"),
            beaconRandomComment = o.optBoolean("BeaconRandomComment", false),
            beaconComments = o.optJSONArray("BeaconComments")?.let { a ->
                MutableList(a.length()) { i -> a.getString(i) }
            } ?: d.beaconComments,
            cannedMessages = o.optJSONArray("CannedMessages")?.let { a ->
                MutableList(a.length()) { i -> a.getString(i) }
            } ?: d.cannedMessages,
            watchedStations = o.optJSONArray("WatchedStations")?.let { a ->
                val list = ArrayList<WatchedStation>()
                // Entries are not deduplicated, so two objects with the same cleaned-up callsign
                // both become stations.
                for (i in 0 until a.length()) {
                    // getJSONObject throws if the element is not an object, which fails the whole
                    // load instead of skipping this entry.
                    val so = a.getJSONObject(i)
                    // Locale.US keeps case folding independent of the device locale; " fennovo-9 "
                    // becomes "FENNOVO-9".
                    val cs = so.optString("Callsign", "").trim().uppercase(Locale.US)
                    if (cs.isEmpty()) continue // skip stations with a blank callsign
                    // A station with missing keys defaults to enabled, alert code 0 at 880 Hz, and
                    // far alert code 3 at 1400 Hz.
                    list.add(
                        WatchedStation(
                            callsign = cs,
                            tag = if (so.has("Tag") && !so.isNull("Tag")) so.getString("Tag") else null,
                            isEnabled = so.optBoolean("IsEnabled", true),
                            minDistanceKm = if (so.has("MinDistanceKm") && !so.isNull("MinDistanceKm")) so.getDouble("MinDistanceKm") else null,
                            maxDistanceKm = if (so.has("MaxDistanceKm") && !so.isNull("MaxDistanceKm")) so.getDouble("MaxDistanceKm") else null,
                            customVoice = if (so.has("CustomVoice") && !so.isNull("CustomVoice")) so.getString("CustomVoice") else null,
                            alertType = AlertType.fromCode(so.optInt("AlertType", 0)),
                            toneHz = so.optInt("ToneHz", 880),
                            farAlertType = AlertType.fromCode(so.optInt("FarAlertType", 3)),
                            farVoice = if (so.has("FarVoice") && !so.isNull("FarVoice")) so.getString("FarVoice") else null,
                            farToneHz = so.optInt("FarToneHz", 1400),
                            distanceVolumeOverride = if (so.has("DistanceVolumeOverride") && !so.isNull("DistanceVolumeOverride")) so.getBoolean("DistanceVolumeOverride") else null,
                        )
                    )
                }
                // This list may be empty when every entry had a blank callsign, and it is still
                // kept instead of being replaced by d.watchedStations.
                list
            } ?: d.watchedStations
        )
    }
}
