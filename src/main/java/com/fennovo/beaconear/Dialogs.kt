/*
 * Builds three modal dialogs entirely in code from UiHelpers factories: per-station alert options,
 * global app options, and a read-only about screen. Each dialog stacks labelled widgets in a
 * vertical column, wraps the column in a ScrollView and shows it with AlertDialog.Builder. Edits
 * stay inside the widgets until Save. The Save handler then parses and clamps every field, writes
 * it onto the WatchedStation or the shared AprsEngine.settings object, calls AprsEngine to save,
 * and finally calls the caller's onSaved callback. Test, beacon, location, export and import
 * buttons act at once through AprsEngine and SettingsStore, outside that Save path.
 */
package com.fennovo.beaconear

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.fennovo.beaconear.UiHelpers.ACCENT_CYAN
import com.fennovo.beaconear.UiHelpers.ACCENT_EMERALD
import com.fennovo.beaconear.UiHelpers.BG_PRIMARY
import com.fennovo.beaconear.UiHelpers.BG_SURFACE
import com.fennovo.beaconear.UiHelpers.BORDER_COLOR
import com.fennovo.beaconear.UiHelpers.TEXT_MUTED
import com.fennovo.beaconear.UiHelpers.TEXT_PRIMARY
import com.fennovo.beaconear.UiHelpers.button
import com.fennovo.beaconear.UiHelpers.cardDrawable
import com.fennovo.beaconear.UiHelpers.checkBox
import com.fennovo.beaconear.UiHelpers.col
import com.fennovo.beaconear.UiHelpers.dp
import com.fennovo.beaconear.UiHelpers.input
import com.fennovo.beaconear.UiHelpers.label
import com.fennovo.beaconear.UiHelpers.linkifiedText
import com.fennovo.beaconear.UiHelpers.row
import com.fennovo.beaconear.UiHelpers.spacer
import com.fennovo.beaconear.UiHelpers.spinner

/**
 * Holds no mutable state, since every show call builds a fresh view tree and wires its own
 * listeners. Two dialogs opened one after the other share no widgets.
 */
object Dialogs {

    /**
     * Spinner texts for AlertType, in display order. A spinner's choice is turned back into an
     * enum by matching its text in toAlertType. So any label changed here must change identically
     * there and in toLabel, or it will silently fall back to DEFAULT.
     */
    private val alertTypeLabels = listOf(
        "Default",
        "Voice",
        "Tone",
        "Voice+Tone",
        "Off"
    )

    /**
     * Edits the passed station in place, and only inside the Save handler, so Cancel leaves it
     * untouched. The closer card edits minDistanceKm, alertType, customVoice and toneHz. The
     * farther card edits the separate maxDistanceKm, farAlertType, farVoice and farToneHz.
     */
    fun showStationOptions(ctx: Context, station: WatchedStation, onSaved: () -> Unit) {
        val root = col(ctx, 16).apply {
            setBackgroundColor(BG_PRIMARY)
        }

        // Fetched once and shared by both voice spinners, so the two zones always offer the same
        // choices.
        val voices = AprsEngine.getVoiceNames()

        root.addView(
            label(
                ctx,
                "Station Options: ${station.callsign}",
                17f,
                ACCENT_CYAN,
                bold = true
            )
        )
        root.addView(spacer(ctx, 8))

        root.addView(
            label(
                ctx,
                "Spoken Tag (replaces callsign in TTS):",
                12f,
                TEXT_MUTED
            )
        )
        // A null tag shows as an empty field. On save, trimmed empty text is turned back into
        // null, so null and blank never both get stored.
        val tagInput = input(ctx, "e.g. Base Camp, Mobile 1", station.tag ?: "")
        root.addView(tagInput)
        root.addView(spacer(ctx, 8))

        root.addView(label(ctx, "Distance-Scaled Volume:", 12f, TEXT_MUTED))
        val distVolOptions = listOf("Use Global", "On", "Off")
        // Maps the nullable Boolean onto three spinner labels, where null means follow the global
        // setting. The Save handler reverses this by matching the same label strings.
        val distVolSelection = when (station.distanceVolumeOverride) {
            true -> "On"
            false -> "Off"
            null -> "Use Global"
        }

        val distVolSpinner = spinner(ctx, distVolOptions, distVolSelection)
        root.addView(distVolSpinner)

        root.addView(spacer(ctx, 12))

        val closeZoneCard = col(ctx, 12).apply {
            background = cardDrawable(
                BG_SURFACE,
                BORDER_COLOR,
                10,
                1,
                ctx
            )
        }
        closeZoneCard.addView(
            label(
                ctx,
                "Closer Than (< km) Zone",
                14f,
                ACCENT_EMERALD,
                bold = true
            )
        )

        closeZoneCard.addView(
            label(ctx, "Limit km (0 = use global):", 12f, TEXT_MUTED)
        )
        // A missing limit is shown as 0.0. Save turns any value of zero or below back into null,
        // so the round trip keeps an unset limit unset.
        val minKm = station.minDistanceKm ?: 0.0
        val closeKmInput = input(ctx, "0.0", minKm.toString(), decimal = true)
        closeZoneCard.addView(closeKmInput)

        closeZoneCard.addView(label(ctx, "Alert Type:", 12f, TEXT_MUTED))
        // The stored enum is turned into its label so the spinner opens on the current alert type.
        val closeTypeSpinner = spinner(ctx, alertTypeLabels, station.alertType.toLabel())
        closeZoneCard.addView(closeTypeSpinner)

        closeZoneCard.addView(label(ctx, "Voice:", 12f, TEXT_MUTED))
        val closeVoiceRow = row(ctx, 4)
        val closeCurrentVoice = station.customVoice
        // A null or blank custom voice preselects the "System Default" entry. Save maps that exact
        // text back to null.
        val closeVoiceSpinner = spinner(
            ctx,
            voices,
            if (closeCurrentVoice.isNullOrBlank()) "System Default" else closeCurrentVoice
        ).apply {
            // Zero width with weight 1 makes the spinner fill whatever width the Test button
            // leaves in the row.
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        val closeTestVoiceBtn = button(
            ctx,
            "Test",
            BG_PRIMARY,
            ACCENT_CYAN,
            ACCENT_CYAN,
            true
        )
        // Auditions the spinner's current choice rather than the saved voice, so a voice can be
        // tried before Save. Nothing on the station changes here.
        closeTestVoiceBtn.setOnClickListener {
            AprsEngine.testVoice(
                closeVoiceSpinner.selectedItem.toString(),
                "${station.getDisplayName()} closer alert test"
            )
        }

        closeVoiceRow.addView(closeVoiceSpinner)
        // The spacer's layout params are replaced to give a fixed 6 dp horizontal gap that is 1 px
        // tall.
        closeVoiceRow.addView(spacer(ctx, 1).apply {
            layoutParams = LinearLayout.LayoutParams(
                dp(ctx, 6),
                1
            )
        })
        closeVoiceRow.addView(closeTestVoiceBtn)
        closeZoneCard.addView(closeVoiceRow)

        closeZoneCard.addView(label(ctx, "Tone Hz (200–3000):", 12f, TEXT_MUTED))
        val closeToneRow = row(ctx, 4)
        // TYPE_CLASS_NUMBER limits the keyboard to unsigned digits. The range shown in the label
        // is enforced only when the text is parsed.
        val closeToneInput = input(ctx, "880", station.toneHz.toString(), decimal = false).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        val closeTestToneBtn = button(
            ctx,
            "Test",
            BG_PRIMARY,
            ACCENT_CYAN,
            ACCENT_CYAN,
            true
        )
        closeTestToneBtn.setOnClickListener {
            // Uses the same parse and clamp as Save, so the test sounds what would be stored. For
            // example "5000" plays 3000, "150" plays 200, and blank or non-numeric text plays 880.
            // It calls playTone with the fixed arguments 400 and 1.0f.
            val hz = closeToneInput.text.toString().toIntOrNull()?.coerceIn(200, 3000) ?: 880
            AprsEngine.playTone(hz, 400, 1.0f)
        }

        closeToneRow.addView(closeToneInput)
        closeToneRow.addView(spacer(ctx, 1).apply {
            layoutParams = LinearLayout.LayoutParams(
                dp(ctx, 6),
                1
            )
        })
        closeToneRow.addView(closeTestToneBtn)
        closeZoneCard.addView(closeToneRow)
        root.addView(closeZoneCard)

        root.addView(spacer(ctx, 12))

        // Mirrors the closer card field for field, but reads and writes the far* properties and
        // uses 1400 instead of 880 as the fallback tone.
        val farZoneCard = col(ctx, 12).apply {
            background = cardDrawable(
                BG_SURFACE,
                BORDER_COLOR,
                10,
                1,
                ctx
            )
        }
        farZoneCard.addView(
            label(
                ctx,
                "Farther Than (> km) Zone",
                14f,
                ACCENT_CYAN,
                bold = true
            )
        )

        farZoneCard.addView(
            label(ctx, "Limit km (0 = disabled):", 12f, TEXT_MUTED)
        )
        // As with the closer limit, a null far limit shows as 0.0 and is saved back as null, which
        // the label calls disabled.
        val maxKm = station.maxDistanceKm ?: 0.0
        val farKmInput = input(ctx, "0.0", maxKm.toString(), decimal = true)
        farZoneCard.addView(farKmInput)

        farZoneCard.addView(label(ctx, "Alert Type:", 12f, TEXT_MUTED))
        val farTypeSpinner = spinner(ctx, alertTypeLabels, station.farAlertType.toLabel())
        farZoneCard.addView(farTypeSpinner)

        farZoneCard.addView(label(ctx, "Voice:", 12f, TEXT_MUTED))
        val farVoiceRow = row(ctx, 4)
        val farCurrentVoice = station.farVoice
        val farVoiceSpinner = spinner(
            ctx,
            voices,
            if (farCurrentVoice.isNullOrBlank()) "System Default" else farCurrentVoice
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        val farTestVoiceBtn = button(
            ctx,
            "Test",
            BG_PRIMARY,
            ACCENT_CYAN,
            ACCENT_CYAN,
            true
        )
        farTestVoiceBtn.setOnClickListener {
            // Uses the far spinner's current selection and a distinct phrase, so the two zone
            // tests can be told apart by ear.
            AprsEngine.testVoice(
                farVoiceSpinner.selectedItem.toString(),
                "${station.getDisplayName()} farther alert test"
            )
        }

        farVoiceRow.addView(farVoiceSpinner)
        farVoiceRow.addView(spacer(ctx, 1).apply {
            layoutParams = LinearLayout.LayoutParams(
                dp(ctx, 6),
                1
            )
        })
        farVoiceRow.addView(farTestVoiceBtn)
        farZoneCard.addView(farVoiceRow)

        farZoneCard.addView(label(ctx, "Tone Hz (200–3000):", 12f, TEXT_MUTED))
        val farToneRow = row(ctx, 4)
        val farToneInput = input(ctx, "1400", station.farToneHz.toString(), decimal = false).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        val farTestToneBtn = button(
            ctx,
            "Test",
            BG_PRIMARY,
            ACCENT_CYAN,
            ACCENT_CYAN,
            true
        )
        farTestToneBtn.setOnClickListener {
            // For example "abc" falls back to 1400, the far zone default, rather than the closer
            // zone's 880.
            val hz = farToneInput.text.toString().toIntOrNull()?.coerceIn(200, 3000) ?: 1400
            AprsEngine.playTone(hz, 400, 1.0f)
        }

        farToneRow.addView(farToneInput)
        farToneRow.addView(spacer(ctx, 1).apply {
            layoutParams = LinearLayout.LayoutParams(
                dp(ctx, 6),
                1
            )
        })
        farToneRow.addView(farTestToneBtn)
        farZoneCard.addView(farToneRow)
        root.addView(farZoneCard)

        // The two cards together can be taller than the screen, so the whole column scrolls inside
        // the dialog.
        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(BG_PRIMARY)
            addView(root)
        }

        // The positive button's lambda is the only place the station is written. The negative
        // button has a null listener and simply closes the dialog.
        AlertDialog.Builder(ctx)
            .setView(scroll)
            .setPositiveButton("Save") { _, _ ->
                val tagStr = tagInput.text.toString().trim()
                // Blank or whitespace-only text stores null rather than an empty tag.
                station.tag = tagStr.ifEmpty { null }

                val selectedDistVol = distVolSpinner.selectedItem.toString()
                // Any text other than "On" or "Off", which in practice means "Use Global", stores
                // null so the station follows the global setting.
                station.distanceVolumeOverride = when (selectedDistVol) {
                    "On" -> true
                    "Off" -> false
                    else -> null
                }

                // For example "2.5" stores 2.5, while "0", "-1" or unparseable text stores null
                // and leaves the zone unset.
                val minKmVal = closeKmInput.text.toString().toDoubleOrNull() ?: 0.0
                station.minDistanceKm = if (minKmVal > 0) minKmVal else null

                station.alertType = closeTypeSpinner.selectedItem.toString().toAlertType()

                val voice = closeVoiceSpinner.selectedItem.toString()
                // The "System Default" label is stored as null, matching how it was preselected
                // when the dialog opened.
                station.customVoice = if (voice == "System Default") null else voice

                // Blank text stores 880 and out-of-range values are clamped. For example "100"
                // stores 200.
                station.toneHz = closeToneInput.text.toString().toIntOrNull()?.coerceIn(200, 3000) ?: 880

                val maxKmVal = farKmInput.text.toString().toDoubleOrNull() ?: 0.0
                // Negative far limits, like zero, store null, so the stored value is either null
                // or a positive number.
                station.maxDistanceKm = if (maxKmVal > 0) maxKmVal else null
                station.farAlertType = farTypeSpinner.selectedItem.toString().toAlertType()
                val farVoice = farVoiceSpinner.selectedItem.toString()
                station.farVoice = if (farVoice == "System Default") null else farVoice
                station.farToneHz = farToneInput.text.toString().toIntOrNull()?.coerceIn(200, 3000) ?: 1400

                // Runs only after every station field has been written, and before onSaved, so the
                // caller refreshes against a fully updated station.
                AprsEngine.saveSettings()
                onSaved()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Any text that matches no label, including a mistyped one, becomes DEFAULT instead of
     * throwing.
     */
    private fun String.toAlertType(): AlertType {
        return when (this) {
            "Voice" -> AlertType.VOICE
            "Tone" -> AlertType.TONE
            "Voice+Tone" -> AlertType.VOICE_AND_TONE
            "Off" -> AlertType.OFF
            else -> AlertType.DEFAULT
        }
    }

    /**
     * The when is exhaustive over AlertType. A new enum constant stops compilation until it is
     * mapped here, and it then also needs a label in alertTypeLabels and a case in toAlertType.
     */
    private fun AlertType.toLabel(): String {
        return when (this) {
            AlertType.DEFAULT -> "Default"
            AlertType.VOICE -> "Voice"
            AlertType.TONE -> "Tone"
            AlertType.VOICE_AND_TONE -> "Voice+Tone"
            AlertType.OFF -> "Off"
        }
    }

    /**
     * Four tab panels edit one settings object. Export and import act immediately, while every
     * other field is applied only by Save, followed by the engine refresh calls.
     */
    fun showGlobalOptions(ctx: Context, onSaved: () -> Unit) {
        // The settings object is read once when the dialog opens. The widgets are filled from it,
        // and the Save handler writes back through this same reference.
        val s = AprsEngine.settings
        val root = col(ctx, 12).apply {
            setBackgroundColor(BG_PRIMARY)
        }

        root.addView(
            label(
                ctx,
                "BeaconEar Options",
                18f,
                ACCENT_CYAN,
                bold = true
            )
        )

        val tabRow = row(ctx, 8)
        val tabLabels = listOf(
            "Station",
            "Audio",
            "Beacon",
            "Chat/Backup"
        )
        val tabButtons = mutableListOf<Button>()
        val tabPanels = mutableListOf<LinearLayout>()

        val stationPanel = col(ctx, 4)
        stationPanel.addView(label(ctx, "My Callsign-SSID:", 12f, TEXT_MUTED))
        // allCaps affects typing only. Save also trims and uppercases, so pasted lowercase text is
        // normalised.
        val callInput = input(ctx, "e.g. N0CALL-9", s.myCallsign, allCaps = true)
        stationPanel.addView(callInput)

        stationPanel.addView(label(ctx, "APRS-IS Passcode:", 12f, TEXT_MUTED))
        val passInput = input(
            ctx,
            "5-digit passcode",
            s.passcode
        ).apply {
            // The input is numeric with a signed flag. The text is still stored as a trimmed
            // string, not converted to a number.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        stationPanel.addView(passInput)

        val locRow = row(ctx, 6)
        // A null stored latitude or longitude shows as an empty field rather than "null". Both
        // fields accept signed decimals for southern and western coordinates.
        val latInput = input(ctx, "Latitude", (s.myLatitude?.toString() ?: ""), decimal = true, signed = true).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        val lonInput = input(ctx, "Longitude", (s.myLongitude?.toString() ?: ""), decimal = true, signed = true).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        locRow.addView(latInput)
        locRow.addView(spacer(ctx, 1).apply {
            layoutParams = LinearLayout.LayoutParams(
                dp(ctx, 8),
                1
            )
        })
        locRow.addView(lonInput)
        stationPanel.addView(locRow)

        val detectBtn = button(
            ctx,
            "Auto-Detect Location (IP)",
            BG_SURFACE,
            ACCENT_CYAN,
            ACCENT_CYAN
        )
        detectBtn.setOnClickListener {
            // The button label doubles as a busy indicator and is restored when the callback runs,
            // whether the lookup succeeded or failed.
            detectBtn.text = "Detecting..."
            AprsEngine.detectLocationByIp { ok, lat, lon, info ->
                detectBtn.text = "Auto-Detect Location (IP)"
                if (ok) {
                    latInput.setText(String.format(java.util.Locale.US, "%.5f", lat))
                    lonInput.setText(String.format(java.util.Locale.US, "%.5f", lon))
                    Toast.makeText(ctx, "Detected: $info", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(ctx, "Location lookup failed: $info", Toast.LENGTH_SHORT).show()
                }
            }
        }
        stationPanel.addView(spacer(ctx, 6))
        stationPanel.addView(detectBtn)

        val autoLocCb = checkBox(
            ctx,
            "Auto-update location from my APRS packets",
            s.useAutoMyPosition
        )
        val autoConnCb = checkBox(
            ctx,
            "Auto-connect on startup",
            s.autoConnectOnStart
        )
        val autoSortCb = checkBox(
            ctx,
            "Auto-sort stations by distance",
            s.autoSortByDistance
        )
        stationPanel.addView(autoLocCb)
        stationPanel.addView(autoConnCb)
        stationPanel.addView(autoSortCb)

        val audioPanel = col(ctx, 4)
        val voiceOnCb = checkBox(
            ctx,
            "Enable audio alerts",
            s.voiceEnabled
        )
        val speakChatCb = checkBox(
            ctx,
            "Speak incoming chat & #ODC messages",
            s.speakIncomingChat
        )
        audioPanel.addView(voiceOnCb)
        audioPanel.addView(speakChatCb)
        audioPanel.addView(label(ctx, "Default TTS Voice:", 12f, TEXT_MUTED))
        // The global voice list is fetched separately from the per-station dialog, each time this
        // dialog opens.
        val voices = AprsEngine.getVoiceNames()
        val voiceRow = row(ctx, 4)
        // Global voice is a non-null string where blank means system default, unlike the nullable
        // per-station voices. The blank value preselects the "System Default" label.
        val voiceSpinner = spinner(
            ctx,
            voices,
            s.selectedVoice.ifBlank { "System Default" }
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        val testVoiceBtn = button(
            ctx,
            "Test",
            BG_SURFACE,
            ACCENT_CYAN,
            ACCENT_CYAN,
            true
        )
        testVoiceBtn.setOnClickListener {
            // Uses the single-argument testVoice, unlike the station dialog, which also passes a
            // custom phrase.
            AprsEngine.testVoice(voiceSpinner.selectedItem.toString())
        }
        voiceRow.addView(voiceSpinner)
        voiceRow.addView(spacer(ctx, 1).apply {
            layoutParams = LinearLayout.LayoutParams(
                dp(ctx, 6),
                1
            )
        })
        voiceRow.addView(testVoiceBtn)
        audioPanel.addView(voiceRow)
        audioPanel.addView(label(ctx, "Global Alert Within (km):", 12f, TEXT_MUTED))
        // The Save handler clamps this to at least 0.1 and falls back to 25.0 when the text does
        // not parse.
        val distInput = input(ctx, "25.0", s.alertDistanceKm.toString(), decimal = true)
        audioPanel.addView(distInput)
        audioPanel.addView(label(ctx, "Alert Cooldown (seconds):", 12f, TEXT_MUTED))
        val cooldownInput = input(ctx, "60", s.cooldownSeconds.toString()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        audioPanel.addView(cooldownInput)
        val distVolCb = checkBox(
            ctx,
            "Scale volume by distance (louder when closer)",
            s.distanceVolumeEnabled
        )
        audioPanel.addView(distVolCb)
        audioPanel.addView(label(ctx, "Min Volume % (at edge of range):", 12f, TEXT_MUTED))
        val minVolInput = input(ctx, "20", s.distanceVolumeMinPercent.toString()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        audioPanel.addView(minVolInput)
        audioPanel.addView(label(ctx, "Hysteresis (km):", 12f, TEXT_MUTED))
        val hystInput = input(ctx, "0.5", s.distanceVolumeHysteresisKm.toString(), decimal = true)
        audioPanel.addView(hystInput)

        val beaconPanel = col(ctx, 4)
        val beaconEnabledCb = checkBox(
            ctx,
            "Enable periodic APRS beaconing",
            s.beaconEnabled
        )
        beaconPanel.addView(beaconEnabledCb)

        val beaconNowBtn = button(
            ctx,
            "Beacon Now",
            BG_SURFACE,
            ACCENT_EMERALD,
            ACCENT_EMERALD
        )
        beaconNowBtn.setOnClickListener {
            // Acts at once, independent of Save and of the beacon checkbox, so unsaved edits to
            // symbol, interval or comments are not applied to this beacon.
            AprsEngine.sendBeaconNow()
            Toast.makeText(ctx, "Beacon queued", Toast.LENGTH_SHORT).show()
        }
        beaconPanel.addView(beaconNowBtn)
        beaconPanel.addView(spacer(ctx, 6))

        beaconPanel.addView(label(ctx, "Icon Preset:", 12f, TEXT_MUTED))
        // Each preset pairs a display name with a (symbol table, symbol code) pair. Both
        // characters also appear in the name's parentheses.
        val iconPresets = listOf(
            "Car (/>)" to ("/" to ">"),
            "House (/-)" to ("/" to "-"),
            "HT / Portable (/[)" to ("/" to "["),
            "Bicycle (/b)" to ("/" to "b"),
            "Truck (/u)" to ("/" to "u"),
            "Motorcycle (/j)" to ("/" to "j")
        )
        val presetNames = iconPresets.map { it.first }
        // No initial selection is passed, and the names keep the order of iconPresets, so a
        // spinner position indexes iconPresets directly.
        val iconSpinner = spinner(ctx, presetNames)
        beaconPanel.addView(iconSpinner)

        val symRow = row(ctx, 6)
        // These two fields, not the preset spinner, are what Save reads, so the user can type any
        // symbol pair directly.
        val symTableInput = input(ctx, "/", s.beaconSymbolTable).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        val symCodeInput = input(ctx, "-", s.beaconSymbolCode).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        symRow.addView(symTableInput)
        symRow.addView(spacer(ctx, 1).apply {
            layoutParams = LinearLayout.LayoutParams(
                dp(ctx, 8),
                1
            )
        })
        symRow.addView(symCodeInput)
        beaconPanel.addView(symRow)

        // Picking a preset only overwrites the two symbol fields. Choosing the same position twice
        // in a row does not fire again, so reapplying a preset needs another choice in between.
        iconSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The initial selection fired on attach must not overwrite the stored symbol.
            var first = true
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (first) {
                    first = false
                    return
                }

                // Destructures the (table, code) pair of the chosen preset.
                val (table, code) = iconPresets[position].second
                symTableInput.setText(table)
                symCodeInput.setText(code)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        beaconPanel.addView(label(ctx, "Beacon Interval (minutes):", 12f, TEXT_MUTED))
        val beaconIntInput = input(ctx, "10", s.beaconIntervalMinutes.toString()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        beaconPanel.addView(beaconIntInput)

        // Unchecked means the comments are cycled, as the checkbox text states.
        val randCommentCb = checkBox(
            ctx,
            "Randomize beacon comments (unchecked = cycle)",
            s.beaconRandomComment
        )
        beaconPanel.addView(randCommentCb)
        beaconPanel.addView(label(ctx, "Beacon Comments (one per line):", 12f, TEXT_MUTED))
        // Stored comments are joined one per line for editing. Save splits them back the same way.
        val beaconCommentsInput = input(
            ctx,
            "",
            s.beaconComments.joinToString("\n"),
            multiLine = true
        )
        beaconPanel.addView(beaconCommentsInput)

        val chatPanel = col(ctx, 4)
        chatPanel.addView(label(ctx, "Canned Quick-Send Messages (one per line):", 12f, TEXT_MUTED))
        val cannedInput = input(
            ctx,
            "",
            s.cannedMessages.joinToString("\n"),
            multiLine = true
        )
        chatPanel.addView(cannedInput)
        chatPanel.addView(spacer(ctx, 8))
        val exportBtn = button(
            ctx,
            "Copy Settings JSON to Clipboard",
            BG_SURFACE,
            ACCENT_CYAN,
            ACCENT_CYAN
        )
        exportBtn.setOnClickListener {
            // Serialises the settings as currently stored in AprsEngine, so edits made in this
            // dialog but not yet saved are not in the copied JSON.
            val json = SettingsStore.toJson(AprsEngine.settings)
            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("BeaconEar Settings", json))
            Toast.makeText(ctx, "Settings JSON copied to clipboard", Toast.LENGTH_SHORT).show()
        }
        chatPanel.addView(exportBtn)
        chatPanel.addView(spacer(ctx, 8))
        chatPanel.addView(label(ctx, "Paste Settings JSON to Import:", 12f, TEXT_MUTED))
        val importInput = input(
            ctx,
            "Paste JSON here...",
            "",
            multiLine = true
        )
        chatPanel.addView(importInput)
        // Set when the dialog shows, so an import can close it.
        var dialog: AlertDialog? = null
        val importBtn = button(
            ctx,
            "Import JSON Now",
            BG_SURFACE,
            ACCENT_EMERALD,
            ACCENT_EMERALD
        )
        importBtn.setOnClickListener {
            // Input is trimmed before the empty check, so whitespace-only input also gets the
            // "Paste JSON first" message.
            val text = importInput.text.toString().trim()
            if (text.isEmpty()) {
                Toast.makeText(ctx, "Paste JSON first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            try {
                // Any exception from parsing or from replaceSettings is caught below and shown as
                // a long toast with its message. Settings stay unchanged if fromJson throws.
                val imported = SettingsStore.fromJson(text)
                // Applied immediately, without pressing Save. onSaved runs and the dialog closes,
                // since its fields still show the values loaded when it opened, and a later Save
                // would write them into the replaced settings object.
                AprsEngine.replaceSettings(imported)
                Toast.makeText(ctx, "Settings imported!", Toast.LENGTH_SHORT).show()
                onSaved()
                dialog?.dismiss()
            } catch (e: Exception) {
                Toast.makeText(ctx, "Invalid JSON: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
        chatPanel.addView(spacer(ctx, 6))
        chatPanel.addView(importBtn)
        // Panel order must match tabLabels, because a tab button and its panel are matched by the
        // same index.
        tabPanels.addAll(listOf(stationPanel, audioPanel, beaconPanel, chatPanel))

        // Shows only panel idx and highlights button idx with a filled cyan card and dark text.
        // All other panels are hidden and their buttons redrawn as surface cards. For example idx
        // 2 shows the beacon panel and hides the other three.
        fun selectTab(panels: List<LinearLayout>, btns: List<Button>, idx: Int) {
            for (i in panels.indices) {
                // GONE rather than INVISIBLE, so hidden panels take no space and the ScrollView's
                // height follows the visible panel.
                panels[i].visibility = if (i == idx) View.VISIBLE else View.GONE
            }

            for (i in btns.indices) {
                if (i == idx) {
                    btns[i].background = cardDrawable(
                        ACCENT_CYAN,
                        ACCENT_CYAN,
                        8,
                        1,
                        ctx
                    )
                    btns[i].setTextColor(BG_PRIMARY)
                } else {
                    btns[i].background = cardDrawable(
                        BG_SURFACE,
                        BORDER_COLOR,
                        8,
                        1,
                        ctx
                    )
                    btns[i].setTextColor(TEXT_PRIMARY)
                }
            }
        }

        // Each tab gets zero width and weight 1, so the four buttons share the row equally. Every
        // tab after the first gets a 4 dp left margin as a gutter.
        tabLabels.forEachIndexed { i, lbl ->
            val btn = button(ctx, lbl, isTab = true).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    if (i > 0) leftMargin = dp(ctx, 4)
                }
            }
            // Each listener captures its own loop index i, so each button selects its own panel.
            btn.setOnClickListener { selectTab(tabPanels, tabButtons, i) }
            tabButtons.add(btn)
            tabRow.addView(btn)
        }

        root.addView(tabRow)
        root.addView(spacer(ctx, 10))
        // All four panels are added to the column once. Tab switching only changes their
        // visibility and never re-adds views.
        tabPanels.forEach { root.addView(it) }
        // Selecting tab 0 before the dialog shows hides the other panels and styles the buttons
        // from the start.
        selectTab(tabPanels, tabButtons, 0)

        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(BG_PRIMARY)
            addView(root)
        }

        dialog = AlertDialog.Builder(ctx)
            .setView(scroll)
            .setPositiveButton("Save") { _, _ ->
                s.myCallsign = callInput.text.toString().trim().uppercase()
                s.passcode = passInput.text.toString().trim()
                // Blank or unparseable text keeps the previous coordinate instead of clearing it,
                // so a stored position cannot be erased here.
                s.myLatitude = latInput.text.toString().toDoubleOrNull() ?: s.myLatitude
                s.myLongitude = lonInput.text.toString().toDoubleOrNull() ?: s.myLongitude
                s.useAutoMyPosition = autoLocCb.isChecked
                s.autoConnectOnStart = autoConnCb.isChecked
                s.autoSortByDistance = autoSortCb.isChecked
                s.voiceEnabled = voiceOnCb.isChecked
                s.speakIncomingChat = speakChatCb.isChecked
                val voice = voiceSpinner.selectedItem.toString()
                s.selectedVoice = if (voice == "System Default") "" else voice
                // For example "0" stores 0.1, and blank stores 25.0.
                s.alertDistanceKm = distInput.text.toString().toDoubleOrNull()?.coerceAtLeast(0.1) ?: 25.0
                // Values below 5 are raised to 5, so "2" stores 5. Blank or non-numeric text
                // stores 60.
                s.cooldownSeconds =
                    cooldownInput.text.toString().toIntOrNull()?.coerceAtLeast(5) ?: 60
                s.distanceVolumeEnabled = distVolCb.isChecked
                // Clamped to 5–100, so "150" stores 100 and "0" stores 5. Blank stores 20.
                s.distanceVolumeMinPercent =
                    minVolInput.text.toString().toIntOrNull()?.coerceIn(5, 100) ?: 20
                // Negative hysteresis becomes 0.0, and unparseable text stores 0.5.
                s.distanceVolumeHysteresisKm =
                    hystInput.text.toString().toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.5
                s.beaconEnabled = beaconEnabledCb.isChecked
                // Only the first character is kept, so "ab" stores "a". Empty text falls back to
                // "/" for the table and "-" for the code.
                s.beaconSymbolTable = symTableInput.text.toString().take(1).ifEmpty { "/" }
                s.beaconSymbolCode = symCodeInput.text.toString().take(1).ifEmpty { "-" }
                // Intervals below one minute are raised to 1, so "0" stores 1. Blank stores 10.
                s.beaconIntervalMinutes =
                    beaconIntInput.text.toString().toIntOrNull()?.coerceAtLeast(1) ?: 10
                s.beaconRandomComment = randCommentCb.isChecked
                // Splits on line breaks, trims each line and drops empty ones. For example "  hi
                // \n\n yo" becomes ["hi", "yo"]. Both comment and canned lists get fresh mutable
                // lists.
                s.beaconComments = beaconCommentsInput.text.toString()
                    .lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .toMutableList()
                s.cannedMessages = cannedInput.text.toString()
                    .lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .toMutableList()

                // Called in this order after all fields are written: save first, then recalculate
                // distances, since the position and alert radius may have changed, then reschedule
                // the beacon for the new interval or enabled flag.
                AprsEngine.saveSettings()
                AprsEngine.recalculateAllDistances()
                AprsEngine.rescheduleBeacon()

                // The filter update is attempted only while connected.
                if (AprsEngine.isConnected) {
                    AprsEngine.updateAprsFilter()
                }

                onSaved()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Read-only help dialog with three text tabs. It changes no settings, and its single button
     * just closes it.
     */
    fun showAbout(ctx: Context) {
        val root = col(ctx, 14).apply {
            setBackgroundColor(BG_PRIMARY)
        }
        root.addView(
            label(
                ctx,
                "BeaconEar v0.22 — Android",
                18f,
                ACCENT_CYAN,
                bold = true
            )
        )
        root.addView(label(ctx, "© 2026 N0CALL", 12f, TEXT_MUTED))

        val tabRow = row(ctx, 8)
        val tabLabels = listOf(
            "Overview & Help",
            "Group IRC (#ODC)",
            "Radio Setup"
        )
        val tabButtons = mutableListOf<Button>()
        // Typed as View rather than LinearLayout, because these panels are the text views
        // themselves.
        val tabPanels = mutableListOf<View>()

        // trimIndent removes the source indentation common to every line of each raw string, so
        // the help text starts at the left edge while keeping its blank-line paragraphs.
        val overviewText = """
            BeaconEar monitors APRS-IS (rotate.aprs2.net:14580) for stations you care about and announces when they enter or leave your configured distance zones.

            Quick Start:
            1. Open Options -> Station and enter your Callsign-SSID and APRS-IS Passcode.
            2. Tap Connect to start the foreground APRS-IS service & GPS tracking.
            3. Add callsigns to watch. Tap a callsign to view it on https://aprs.fi
            4. Tap ⚙ on any station for dual-zone alerts (Closer < km & Farther > km), spoken tags, custom TTS voice, tone Hz, and distance-scaled volume.
            5. Drag stations to reorder, or enable Auto-Sort by Distance in Options.

            Links:
            • https://radio-club.example
            • https://aprs.fi
        """.trimIndent()

        val groupText = """
            #ODC Group IRC over APRS

            BeaconEar includes an IRC-style group chat room on the APRS message addressee "ODC".

            • Tap "# ODC" on the main screen to open the room.
            • Tap "Join #ODC" to announce your presence to the active Nick List.
            • Tap any callsign in the Nick List to open a direct 1-on-1 DM chat.
            • Incoming messages and URLs are clickable, and can be spoken aloud via TTS when "Speak incoming chat" is enabled.
            • Use the chunky "HOLD TO TALK (PTT)" button to dictate messages hands-free.
        """.trimIndent()

        val radioText = """
            Setting Up Radios for #ODC Group Messages:

            • Kenwood TH-D74 / TH-D75:
              1. Press [MENU] -> APRS (4) -> Message -> Group Filtering (or Bulletins/Group).
              2. Set Group Code / Prefix to: ODC
              3. To transmit to #ODC from your HT, send an APRS message addressed to "ODC" (padded/plain "ODC").
              4. All BeaconEar & HT users listening to "ODC" will see the message in #ODC!

            • Yaesu (FTM-300/400/500, FT5D, FT3D):
              1. Open APRS Message Group / Msg Group settings in the APRS menu.
              2. Add "ODC" to an active Group slot (or set Group Code to ODC*).
              3. Address outgoing group messages to "ODC".

            • Icom (ID-5100, IC-9700, ID-52 with D-PRS / APRS):
              1. Icom D-STAR radios use D-PRS for position beacons; for two-way APRS #ODC messaging, pair with an APRS client (like BeaconEar Android or APRSdroid) or a KISS TNC.
        """.trimIndent()

        // All three help texts go through the same helper with the same size and colour, and
        // differ only in content.
        val overviewView = linkifiedText(
            ctx,
            overviewText,
            13.5f,
            TEXT_PRIMARY
        )

        val groupView = linkifiedText(
            ctx,
            groupText,
            13.5f,
            TEXT_PRIMARY
        )

        val radioView = linkifiedText(
            ctx,
            radioText,
            13.5f,
            TEXT_PRIMARY
        )

        tabPanels.addAll(listOf(overviewView, groupView, radioView))

        // Same show-and-highlight logic as the global options dialog, but over plain Views,
        // because these panels are not layouts.
        fun selectTab(panels: List<View>, btns: List<Button>, idx: Int) {
            for (i in panels.indices) {
                panels[i].visibility = if (i == idx) View.VISIBLE else View.GONE
            }

            for (i in btns.indices) {
                if (i == idx) {
                    btns[i].background = cardDrawable(
                        ACCENT_CYAN,
                        ACCENT_CYAN,
                        8,
                        1,
                        ctx
                    )
                    btns[i].setTextColor(BG_PRIMARY)
                } else {
                    btns[i].background = cardDrawable(
                        BG_SURFACE,
                        BORDER_COLOR,
                        8,
                        1,
                        ctx
                    )
                    btns[i].setTextColor(TEXT_PRIMARY)
                }
            }
        }

        tabLabels.forEachIndexed { idx, lbl ->
            val btn = button(ctx, lbl, isTab = true).apply {
                // The three labels are long for a third of the row each, so they are kept to one
                // line and cut with an ellipsis instead of wrapping to uneven heights.
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    if (idx > 0) leftMargin = dp(ctx, 4)
                }
            }
            btn.setOnClickListener { selectTab(tabPanels, tabButtons, idx) }
            tabButtons.add(btn)
            tabRow.addView(btn)
        }

        root.addView(tabRow)
        root.addView(spacer(ctx, 10))
        tabPanels.forEach { root.addView(it) }
        selectTab(tabPanels, tabButtons, 0)

        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(BG_PRIMARY)
            addView(root)
        }

        // Passing null as the listener means the Close button only dismisses the dialog.
        AlertDialog.Builder(ctx)
            .setView(scroll)
            .setPositiveButton("Close", null)
            .show()
    }
}
