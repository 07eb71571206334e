package com.fennovo.beaconear

/**
 * How a station's zone alert sounds. The code is what SettingsStore stores; an unknown code reads
 * back as DEFAULT.
 */
enum class AlertType(val code: Int) {
    DEFAULT(0),
    VOICE(1),
    TONE(2),
    VOICE_AND_TONE(3),
    OFF(4);

    companion object {
        fun fromCode(code: Int): AlertType = entries.firstOrNull { it.code == code } ?: DEFAULT
    }
}
