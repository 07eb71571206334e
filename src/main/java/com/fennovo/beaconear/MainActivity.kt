/*
 * Runs the main screen on top of the shared AprsEngine: all views are built once in onCreate, then
 * parts of them are redrawn when the engine calls the Listener methods while the screen is
 * resumed. Connection state drives location tracking: a connected callback starts updates once
 * permission exists, a disconnect or onDestroy stops them, and each fix goes to
 * AprsEngine.updateLocationFromGps. The watch list is rebuilt from a copy of the settings list on
 * each update, except during a row drag, and releasing the drag asks the engine to move the
 * station.
 */
package com.fennovo.beaconear

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.util.Locale

/**
 * Main screen: connection, own position, the watch list with each station's distance, bearing and
 * alert options, and the way to the options, chat and about screens.
 */
class MainActivity : AppCompatActivity(), AprsEngine.Listener {

    /**
     * Assigned in onCreate before the first render in onResume reads them.
     */
    private lateinit var muteBtn: Button
    private lateinit var connectBtn: Button
    private lateinit var statusLabel: TextView
    private lateinit var beaconLabel: TextView
    private lateinit var positionLabel: TextView
    private lateinit var callInput: EditText
    private lateinit var stationList: LinearLayout

    /**
     * A single listener instance, so stopGps removes the same object that startGps registered.
     */
    private val gpsListener = LocationListener { loc -> AprsEngine.updateLocationFromGps(loc.latitude, loc.longitude) }
    /**
     * Keeps startGps from registering twice across repeated connected callbacks.
     */
    private var gpsActive = false

    /** Index of the row dragged by its handle, or -1. The list is not rebuilt during a drag. */
    private var dragFrom = -1
    /**
     * Raw screen Y is used so that the row's own translation during the drag does not skew the
     * measured movement.
     */
    private var dragStartY = 0f

    private fun color(id: Int) = ContextCompat.getColor(this, id)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads the saved settings before anything below reads them.
        AprsEngine.init(this)

        val root = UiHelpers.col(this, 12).apply {
            setBackgroundColor(color(R.color.bg_main))
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        val header = UiHelpers.row(this, 0).apply {
            addView(UiHelpers.label(context, "BeaconEar", 18f, color(R.color.accent_cyan), true).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            })
            // The mute button toggles the engine and redraws its own label right away.
            muteBtn = compactButton("", R.color.bg_card) { AprsEngine.toggleMute(); renderMute() }
            addView(muteBtn)
            addView(compactButton("# ODC", R.color.bg_card) { startActivity(Intent(this@MainActivity, GroupChatActivity::class.java)) })
            // renderAll is passed as the callback so that saved options show on this screen.
            addView(compactButton("Options", R.color.bg_card) { Dialogs.showGlobalOptions(this@MainActivity) { renderAll() } })
            addView(compactButton("About", R.color.bg_card) { Dialogs.showAbout(this@MainActivity) })
        }
        root.addView(header)

        val connRow = UiHelpers.row(this, 10).apply {
            connectBtn = UiHelpers.button(context, "Connect", color(R.color.bg_card), color(R.color.accent_green), color(R.color.accent_green)).apply {
                setOnClickListener {
                    // While connecting, the button cancels by disconnecting, which matches the
                    // "Disconnect" label set in renderConnection.
                    if (AprsEngine.isConnected || AprsEngine.isConnecting) AprsEngine.disconnect() else connect()
                }
            }
            addView(connectBtn)
            statusLabel = UiHelpers.label(context, "", 14f, bold = true).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = UiHelpers.dp(context, 10) }
            }
            addView(statusLabel)
        }
        root.addView(connRow)
        beaconLabel = UiHelpers.label(this, "No beacon sent yet", 12f, color(R.color.text_muted)).apply {
            setPadding(0, UiHelpers.dp(context, 4), 0, 0)
        }
        root.addView(beaconLabel)

        val posRow = UiHelpers.row(this, 8).apply {
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_pin)
                layoutParams = LinearLayout.LayoutParams(UiHelpers.dp(context, 16), UiHelpers.dp(context, 16))
            })
            positionLabel = UiHelpers.label(context, "", 13f, color(R.color.text_primary)).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = UiHelpers.dp(context, 6) }
            }
            addView(positionLabel)
        }
        root.addView(posRow)

        val addRow = UiHelpers.row(this, 10).apply {
            callInput = UiHelpers.input(context, "Callsign to watch, e.g. N0CALL-9", allCaps = true).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }
            addView(callInput)
            addView(UiHelpers.button(context, "Add", color(R.color.bg_card), color(R.color.accent_green), color(R.color.accent_green)).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = UiHelpers.dp(context, 8) }
                setOnClickListener {
                    // addWatchedStation returns false for input it refuses, such as a callsign
                    // that is already watched; the field then keeps its text so it can be
                    // corrected.
                    if (AprsEngine.addWatchedStation(callInput.text.toString())) {
                        callInput.setText("")
                    } else {
                        Toast.makeText(this@MainActivity, "Enter a callsign that is not watched yet", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        root.addView(addRow)

        val listScroll = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = UiHelpers.dp(context, 8) }
        }
        stationList = UiHelpers.col(this)
        listScroll.addView(stationList)
        root.addView(listScroll)

        // onResume renders the screen.
        setContentView(root)

        // Auto-connect takes the same path as a tap on Connect, including the permission request.
        if (AprsEngine.settings.autoConnectOnStart) connect()
    }

    /** Connect also starts GPS tracking, so the location permission is asked for here. */
    private fun connect() {
        // The engine connects whether or not permission exists; tracking starts later, from
        // onConnectionStateChanged or from the permission result.
        AprsEngine.connect()
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_LOCATION
            )
        }
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun hasLocationPermission(): Boolean =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Whatever the answer, tracking starts here only if the link is already up; startGps
        // checks the permission again, so a denial does nothing.
        if (AprsEngine.isConnected) startGps()
    }

    private fun startGps() {
        if (gpsActive || !hasLocationPermission()) return
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Fine permission selects the GPS provider; coarse-only permission falls back to the
        // network provider.
        val provider = if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        try {
            // At most one update every 10 000 ms and only after 10 m of movement.
            lm.requestLocationUpdates(provider, 10_000L, 10f, gpsListener)
            // Set only after a successful request, so a missing provider leaves it false and the
            // next connect tries again.
            gpsActive = true
        } catch (_: IllegalArgumentException) {
            // The device has no such location provider.
        }
    }

    private fun stopGps() {
        if (!gpsActive) return
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(gpsListener)
        gpsActive = false
    }

    override fun onResume() {
        super.onResume()
        // Callbacks come only while resumed, so renderAll here catches up on anything that changed
        // while paused.
        AprsEngine.addListener(this)
        renderAll()
    }

    override fun onPause() {
        AprsEngine.removeListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Tracking stops only on destroy, not on pause, so it keeps running while the chat or
        // group screen is in front.
        stopGps()
        super.onDestroy()
    }

    override fun onConnectionStateChanged(connected: Boolean, statusText: String) {
        renderConnection(connected, statusText)
        // Location updates follow the link: they run only while connected.
        if (connected) startGps() else stopGps()
    }

    override fun onBeaconStatusChanged(text: String) {
        beaconLabel.text = text
    }

    override fun onStationsUpdated() {
        renderPosition()
        renderStations()
    }

    override fun onUnreadMessageStation(callsign: String) {
        Toast.makeText(this, "New message from $callsign", Toast.LENGTH_SHORT).show()
    }

    private fun renderAll() {
        renderMute()
        renderConnection(AprsEngine.isConnected, AprsEngine.statusText)
        renderPosition()
        renderStations()
    }

    private fun renderMute() {
        val muted = AprsEngine.isMuted
        muteBtn.text = if (muted) "Muted" else "Sound On"
        muteBtn.setTextColor(color(if (muted) R.color.accent_red else R.color.accent_green))
    }

    private fun renderConnection(connected: Boolean, statusText: String) {
        statusLabel.text = statusText
        // Green when connected, amber while connecting, red otherwise.
        statusLabel.setTextColor(color(when {
            connected -> R.color.accent_green
            AprsEngine.isConnecting -> R.color.accent_amber
            else -> R.color.accent_red
        }))
        connectBtn.text = if (connected || AprsEngine.isConnecting) "Disconnect" else "Connect"
    }

    private fun renderPosition() {
        val lat = AprsEngine.settings.myLatitude
        val lon = AprsEngine.settings.myLongitude
        // Locale.US keeps a dot separator whatever the device locale; 43.5 and -79.25 show as
        // "43.50000, -79.25000".
        positionLabel.text = if (lat != null && lon != null) {
            String.format(Locale.US, "%.5f, %.5f", lat, lon)
        } else {
            "Own position not set (GPS, Options or own beacons)"
        }
    }

    private fun renderStations() {
        // Skipped during a drag so the dragged card and its touch listener stay attached; the end
        // of the drag calls this again.
        if (dragFrom >= 0) return
        stationList.removeAllViews()
        // The copy is made under the list's lock, so the loop below works on a snapshot while
        // other threads may change the list; the station objects themselves are shared.
        val stations = synchronized(AprsEngine.settings.watchedStations) { AprsEngine.settings.watchedStations.toList() }
        if (stations.isEmpty()) {
            stationList.addView(UiHelpers.label(this, "No stations watched yet. Add a callsign above.", 13f, color(R.color.text_muted)))
        }
        // Each row gets its index in this snapshot, which its drag handle later passes to
        // moveWatchedStation.
        stations.forEachIndexed { index, st -> stationList.addView(stationRow(index, st)) }
    }

    private fun stationRow(index: Int, st: WatchedStation): View {
        val card = UiHelpers.col(this, 10).apply {
            // A station that is speaking gets a green-bordered card; every other station gets the
            // plain card background.
            if (st.isSpeaking) {
                background = UiHelpers.cardDrawable(color(R.color.bg_speak), color(R.color.accent_green), 10, 1, context)
            } else {
                setBackgroundResource(R.drawable.bg_card)
            }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiHelpers.dp(context, 6) }
        }

        val top = UiHelpers.row(this, 0).apply {
            addView(UiHelpers.label(context, "≡", 20f, color(R.color.text_dim), true).apply {
                setPadding(0, 0, UiHelpers.dp(context, 10), 0)
                setOnTouchListener(dragHandle(index, card))
            })
            addView(UiHelpers.label(context, st.getDisplayName(), 16f, color(R.color.accent_cyan), true).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                setOnClickListener {
                    // Tapping the name opens an external page for this callsign through
                    // ACTION_VIEW.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://aprs.fi/#!call=a%2F${st.callsign}")))
                }
            })
            if (st.hasUnreadMessage) {
                addView(UiHelpers.label(context, "✉ NEW", 12f, color(R.color.accent_amber), true).apply {
                    setPadding(0, 0, UiHelpers.dp(context, 8), 0)
                })
            }
            addView(UiHelpers.label(context, st.getDistanceText(), 15f, color(R.color.accent_teal), true))
        }
        card.addView(top)

        // The callsign is listed only when a tag is set, and a blank comment is dropped; a tagged
        // station never heard with no comment shows "K1ABC-7  ·  heard --".
        val details = listOfNotNull(
            st.callsign.takeIf { !st.tag.isNullOrBlank() },
            "heard ${st.lastHeardText()}",
            st.lastComment.ifBlank { null }
        ).joinToString("  ·  ")
        card.addView(UiHelpers.label(this, details, 12f, color(R.color.text_muted)))

        val controls = UiHelpers.row(this, 4).apply {
            addView(UiHelpers.checkBox(context, "Enabled", st.isEnabled).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                setOnCheckedChangeListener { _, checked ->
                    st.isEnabled = checked
                    AprsEngine.saveSettings()
                }
            })
            // Amber text and "⚙*" mark a station whose options differ from the global ones.
            val optionsColor = if (st.hasCustomOptions) R.color.accent_amber else R.color.text_primary
            addView(compactButton(if (st.hasCustomOptions) "⚙*" else "⚙", R.color.bg_main, optionsColor) {
                Dialogs.showStationOptions(this@MainActivity, st) { renderStations() }
            })
            addView(compactButton("Chat", R.color.bg_main, R.color.accent_blue) {
                startActivity(Intent(this@MainActivity, ChatActivity::class.java).putExtra("peerCall", st.callsign))
            })
            addView(compactButton("✕", R.color.bg_main, R.color.accent_red) { AprsEngine.removeWatchedStation(st.callsign) })
        }
        card.addView(controls)
        return card
    }

    /** A compact button of the header or of a station row, 6 dp right of the view before it. */
    private fun compactButton(text: String, bgColor: Int, textColor: Int = R.color.text_primary, onClick: () -> Unit): Button =
        UiHelpers.button(this, text, color(bgColor), color(textColor), color(R.color.border_dark), true).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = UiHelpers.dp(context, 6) }
            setOnClickListener { onClick() }
        }

    /**
     * Dragging a row's handle up or down moves it by as many rows as it was dragged over.
     */
    private fun dragHandle(index: Int, row: View) = View.OnTouchListener { v, ev ->
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops the ScrollView from taking over the gesture as a scroll once the finger
                // moves.
                v.parent.requestDisallowInterceptTouchEvent(true)
                dragFrom = index
                dragStartY = ev.rawY
                true
            }
            MotionEvent.ACTION_MOVE -> {
                // Only the card moves on screen; the list order stays unchanged until release.
                row.translationY = ev.rawY - dragStartY
                true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // One step is a card height plus its 6 dp top margin; the minimum of 1 avoids a
                // division by zero for a card that has not been laid out.
                val rowHeight = (row.height + UiHelpers.dp(this, 6)).coerceAtLeast(1)
                // With a 100 px card and a 6 px margin, a 250 px drag down from index 1 gives 1 +
                // round(250 / 106) = 3, then clamped to the last index.
                val to = (index + Math.round((ev.rawY - dragStartY) / rowHeight))
                    .coerceIn(0, AprsEngine.settings.watchedStations.size - 1)
                // Reset before redrawing, otherwise renderStations would still return early.
                dragFrom = -1
                // A cancel snaps back without moving, and a release on the same slot only redraws,
                // which also clears the card's translation.
                if (ev.actionMasked == MotionEvent.ACTION_UP && to != index) AprsEngine.moveWatchedStation(index, to)
                renderStations()
                true
            }
            else -> false
        }
    }

    private companion object {
        const val REQUEST_LOCATION = 1
    }
}
