package com.fennovo.beaconear

import java.util.Locale
import kotlin.math.max

/**
 * Per-station configuration plus runtime state.
 */
data class WatchedStation(
    var callsign: String,
    var tag: String? = null,
    var isEnabled: Boolean = true,
    var minDistanceKm: Double? = null,
    var maxDistanceKm: Double? = null,
    var customVoice: String? = null,
    var alertType: AlertType = AlertType.DEFAULT,
    var toneHz: Int = 880,                   // tone frequency
    var farAlertType: AlertType = AlertType.VOICE_AND_TONE,  // far-distance alert behaviour
    var farVoice: String? = null,                            // far-distance voice
    var farToneHz: Int = 1400,               // far-distance tone frequency
    var distanceVolumeOverride: Boolean? = null,

    // Last seen info.
    var latitude: Double? = null,
    var longitude: Double? = null,
    var distanceKm: Double? = null,
    var bearingDeg: Double? = null,
    var cardinalDir: String = "",
    var lastHeardMs: Long? = null,
    var lastComment: String = "",
    var isSpeaking: Boolean = false,
    var hasUnreadMessage: Boolean = false,
    // Per-station debounce state.
    var lastSpokenMs: Long? = null,
    var wasInRange: Boolean = false,
    // Far-distance re-alert state — when this station was last spoken from
    // the far band, and whether it was inside that band previously.
    var lastFarSpokenMs: Long? = null,
    var wasInFarRange: Boolean = false,
    // Distance (km) at which this station's alert volume was last computed.
    var lastVolumeDistKm: Double? = null
) {
    /** Display label (tag if set, else callsign). */
    fun getDisplayName(): String = tag?.takeIf { it.isNotBlank() } ?: callsign

    /** True if this station has any per-station overrides set. */
    val hasCustomOptions: Boolean
        get() = !tag.isNullOrBlank() ||
            minDistanceKm != null ||
            maxDistanceKm != null ||
            !customVoice.isNullOrBlank() ||
            alertType != AlertType.DEFAULT ||
            distanceVolumeOverride != null

    /** Format the distance line, e.g. "12.3 km NE" */
    fun getDistanceText(): String = if (distanceKm != null)
        "%.1f km %s".format(Locale.US, distanceKm, cardinalDir).trim()
    else "--"

    /** Format the last-heard line — e.g. "42s", "3m", "1h" */
    fun lastHeardText(nowMs: Long = System.currentTimeMillis()): String {
        // A station never heard has no timestamp and shows "--", matching the empty distance line.
        val last = lastHeardMs ?: return "--"
        // Clamped at zero so a lastHeardMs later than nowMs shows "0s" rather than a negative age.
        // Integer division drops milliseconds, so 1999 ms counts as 1s.
        val sec = max(0L, (nowMs - last) / 1000)
        // Each unit is truncated, not rounded. For example, 119s gives "1m", 3599s gives "59m" and
        // 7199s gives "1h".
        return when {
            sec < 60   -> "${sec}s"
            sec < 3600 -> "${sec / 60}m"
            // Ages of a full day or more fall through to whole days.
            sec < 86400 -> "${sec / 3600}h"
            else       -> "${sec / 86400}d"
        }
    }
}
