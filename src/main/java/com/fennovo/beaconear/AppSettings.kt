/*
 * Holds the app's user settings in one mutable data class, with a default value for each field
 * that the caller does not supply.
 */
package com.fennovo.beaconear

/**
 * Every field is a var and the three lists are MutableList, so copy() from the data class is
 * shallow: a copy shares the same list objects, and adding to a list through one instance also
 * changes the other. The two position fields start as null, so a caller reading them must handle
 * the case where no coordinates are set.
 */
data class AppSettings(
    var myCallsign: String = "N0CAL-1",
    var passcode: String = "-1",
    var groupChannel: String = "ODC",
    var myLatitude: Double? = null,
    var myLongitude: Double? = null,
    var useAutoMyPosition: Boolean = true,
    var autoConnectOnStart: Boolean = false,
    var selectedVoice: String = "",
    var voiceEnabled: Boolean = true,
    var speakIncomingChat: Boolean = true,
    var isMuted: Boolean = false,
    var autoSortByDistance: Boolean = false,
    var alertDistanceKm: Double = 25.0,
    var cooldownSeconds: Int = 60,
    var distanceVolumeEnabled: Boolean = false,
    var distanceVolumeMinPercent: Int = 20,
    var distanceVolumeHysteresisKm: Double = 0.5,
    var beaconEnabled: Boolean = false,
    var beaconIntervalMinutes: Int = 10,
    var beaconSymbolTable: String = "/",
    var beaconSymbolCode: String = "-",
    var beaconRandomComment: Boolean = false,
    var beaconComments: MutableList<String> = mutableListOf("BeaconEar Android"),
    var cannedMessages: MutableList<String> = mutableListOf("73!", "QSL, copy that", "On my way", "Check APRS", "Call me"),
    var watchedStations: MutableList<WatchedStation> = mutableListOf()
)
