/*
 * Builds a group chat screen entirely in code: a scrolling message log, a sidebar of callsigns,
 * canned replies, a text input and a hold-to-talk button that fills the input by speech
 * recognition. Messages and the roster are read from AprsEngine. The activity listens to the
 * engine only between onResume and onPause, and rebuilds the whole log and roster on each
 * onGroupUpdated. The Join button, the canned row and Send all post text through
 * AprsEngine.sendGroupMessage. The speech recognizer is created once in setupPtt and released in
 * onDestroy.
 */
package com.fennovo.beaconear

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.fennovo.beaconear.UiHelpers.ACCENT_CYAN
import com.fennovo.beaconear.UiHelpers.ACCENT_EMERALD
import com.fennovo.beaconear.UiHelpers.BG_INPUT
import com.fennovo.beaconear.UiHelpers.BG_PRIMARY
import com.fennovo.beaconear.UiHelpers.BG_SURFACE
import com.fennovo.beaconear.UiHelpers.BORDER_COLOR
import com.fennovo.beaconear.UiHelpers.DANGER_RED
import com.fennovo.beaconear.UiHelpers.TEXT_MUTED
import com.fennovo.beaconear.UiHelpers.TEXT_PRIMARY

/**
 * Implements AprsEngine.Listener so that, while registered, the engine can trigger onGroupUpdated
 * and a redraw.
 */
class GroupChatActivity : AppCompatActivity(), AprsEngine.Listener {

    /**
     * These views are assigned in onCreate before its closing renderGroup call, because
     * renderGroup reads chatLogView, chatScroll and nickListContainer.
     */
    private lateinit var chatLogView: TextView
    private lateinit var chatScroll: ScrollView
    private lateinit var nickListContainer: LinearLayout
    private lateinit var msgInput: EditText
    private lateinit var pttBtn: Button

    /**
     * Stays null when no speech service exists, because setupPtt returns before creating it; the
     * safe calls below rely on that.
     */
    private var speechRecognizer: SpeechRecognizer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before AprsEngine.settings is read for the canned replies further down.
        AprsEngine.init(this)

        val root = UiHelpers.col(this, 12).apply {
            setBackgroundColor(BG_PRIMARY)
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        // Header bar
        val header = UiHelpers.row(this, 0).apply {
            val btnBack = UiHelpers.button(context, "←", BG_SURFACE, TEXT_PRIMARY, BORDER_COLOR, true).apply {
                setOnClickListener { finish() }
            }
            val title = UiHelpers.label(context, "#ODC Group IRC", 17f, ACCENT_CYAN, true).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = UiHelpers.dp(context, 8) }
            }
            val btnJoin = UiHelpers.button(context, "Join #ODC", BG_SURFACE, ACCENT_EMERALD, ACCENT_EMERALD, true).apply {
                setOnClickListener { AprsEngine.sendGroupMessage("joined #ODC") }
            }
            val btnClear = UiHelpers.button(context, "Clear", BG_SURFACE, TEXT_MUTED, BORDER_COLOR, true).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = UiHelpers.dp(context, 6) }
                setOnClickListener { AprsEngine.clearGroupHistory() }
            }

            addView(btnBack)
            addView(title)
            addView(btnJoin)
            addView(btnClear)
        }
        root.addView(header)

        // Main content area (Chat log + Sidebar)
        val mainArea = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // A height of 0 with weight 1 lets the log and sidebar take all the height left over
            // by the header, canned row, input row and PTT button.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = UiHelpers.dp(context, 8) }
        }

        // IRC Log
        chatScroll = ScrollView(this).apply {
            background = UiHelpers.cardDrawable(BG_INPUT, BORDER_COLOR, 10, 1, context)
            val pad = UiHelpers.dp(context, 10)
            setPadding(pad, pad, pad, pad)
            // A width of 0 with weight 1 gives the log whatever width the fixed 112dp sidebar
            // leaves.
            layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
        }

        chatLogView = TextView(this).apply {
            textSize = 14f
            setTextColor(TEXT_PRIMARY)
            setLinkTextColor(ACCENT_CYAN)
            // Without a movement method, the URL spans that renderGroup adds through Linkify would
            // show but could not be tapped.
            movementMethod = LinkMovementMethod.getInstance()
        }
        chatScroll.addView(chatLogView)

        // IRC Roster Sidebar
        val sideBar = UiHelpers.col(this, 8).apply {
            background = UiHelpers.cardDrawable(BG_SURFACE, BORDER_COLOR, 10, 1, context)
            layoutParams = LinearLayout.LayoutParams(UiHelpers.dp(context, 112), MATCH_PARENT).apply {
                leftMargin = UiHelpers.dp(context, 8)
            }
        }
        sideBar.addView(UiHelpers.label(this, "Nicks (tap DM)", 11.5f, ACCENT_CYAN, true))

        val nickScroll = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = UiHelpers.dp(context, 4) }
        }
        nickListContainer = UiHelpers.col(this)
        nickScroll.addView(nickListContainer)
        sideBar.addView(nickScroll)

        mainArea.addView(chatScroll)
        mainArea.addView(sideBar)
        root.addView(mainArea)

        // Canned Replies
        root.addView(UiHelpers.cannedRow(this, AprsEngine.settings.cannedMessages) { AprsEngine.sendGroupMessage(it) })

        // Input Row
        val inputRow = UiHelpers.row(this, 8).apply {
            msgInput = UiHelpers.input(context, "Message #ODC...").apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }
            val sendBtn = UiHelpers.button(context, "Send", ACCENT_CYAN, BG_PRIMARY, ACCENT_CYAN).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = UiHelpers.dp(context, 8) }
                setOnClickListener {
                    // Trimming means input made only of spaces is neither sent nor cleared; the
                    // field is emptied only after a real send.
                    val txt = msgInput.text.toString().trim()
                    if (txt.isNotEmpty()) {
                        AprsEngine.sendGroupMessage(txt)
                        msgInput.setText("")
                    }
                }
            }
            addView(msgInput)
            addView(sendBtn)
        }
        root.addView(inputRow)

        // PTT Talk To Type Option
        pttBtn = UiHelpers.button(this, "HOLD TO TALK (PTT)", BG_SURFACE, ACCENT_EMERALD, ACCENT_EMERALD).apply {
            gravity = Gravity.CENTER
            textSize = 15f
            val pad = UiHelpers.dp(context, 14)
            setPadding(pad, pad, pad, pad)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiHelpers.dp(context, 8) }
        }
        setupPtt(pttBtn)
        root.addView(pttBtn)

        setContentView(root)
        renderGroup()
    }

    private fun setupPtt(btn: Button) {
        // With no recognition service the button is disabled and no touch listener is installed,
        // so a press never reaches the recognizer.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            btn.text = "PTT Unavailable (No Speech Service)"
            btn.isEnabled = false
            return
        }

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                // The red listening look is set only once the recognizer reports it is ready, not
                // at touch-down.
                override fun onReadyForSpeech(params: Bundle?) {
                    btn.text = "LISTENING... RELEASE TO FINISH"
                    btn.background = UiHelpers.cardDrawable(DANGER_RED, DANGER_RED, 8, 1, this@GroupChatActivity)
                    btn.setTextColor(TEXT_PRIMARY)
                }
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                // End of speech, errors, final results and finger release all restore the idle
                // look, so one press may reset it several times; each reset sets the same values.
                override fun onEndOfSpeech() {
                    resetPttVisual(btn)
                }
                override fun onError(error: Int) {
                    resetPttVisual(btn)
                }
                override fun onResults(results: Bundle?) {
                    resetPttVisual(btn)
                    // Only the first hypothesis is used, and it replaces the input text instead of
                    // appending; the cursor is then moved to the end.
                    val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    if (!matches.isNullOrEmpty()) {
                        msgInput.setText(matches[0])
                        msgInput.setSelection(msgInput.text.length)
                    }
                }
                // Partial hypotheses overwrite the input as speech goes on, so the user sees the
                // text grow until onResults replaces it with the final match.
                override fun onPartialResults(partialResults: Bundle?) {
                    val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    if (!matches.isNullOrEmpty()) {
                        msgInput.setText(matches[0])
                        msgInput.setSelection(msgInput.text.length)
                    }
                }
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
        }

        // A touch listener is used instead of a click listener so that pressing starts listening
        // and releasing stops it.
        btn.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The permission is only checked here, never requested; returning true
                    // consumes the press without starting recognition.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Microphone permission required for PTT", Toast.LENGTH_SHORT).show()
                        return@setOnTouchListener true
                    }
                    // The input is cleared first, so partial results show only this utterance
                    // rather than mixing with older text.
                    msgInput.setText("")
                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        // This extra is what makes the recognizer call onPartialResults.
                        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    }
                    speechRecognizer?.startListening(intent)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Stopping lets the recognizer finish the captured audio, and the final text
                    // then arrives in onResults.
                    speechRecognizer?.stopListening()
                    resetPttVisual(btn)
                    true
                }
                else -> false
            }
        }
    }

    private fun resetPttVisual(btn: Button) {
        btn.text = "HOLD TO TALK (PTT)"
        btn.background = UiHelpers.cardDrawable(BG_SURFACE, ACCENT_EMERALD, 8, 1, this)
        btn.setTextColor(ACCENT_EMERALD)
    }

    /**
     * Registering and redrawing here makes group updates that arrived while paused appear at once.
     */
    override fun onResume() {
        super.onResume()
        AprsEngine.addListener(this)
        renderGroup()
    }

    override fun onPause() {
        // Unregistering while paused means no redraws reach a screen that is not in the
        // foreground.
        AprsEngine.removeListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Frees the recognizer; it is null when recognition was unavailable.
        speechRecognizer?.destroy()
        super.onDestroy()
    }

    override fun onGroupUpdated() { renderGroup() }

    /**
     * Rebuilds the whole log on every call, one line per entry in the form "[time] <sender> text",
     * with the time muted and the sender bold, then rebuilds the nick list.
     */
    private fun renderGroup() {
        val groupLog = AprsEngine.getGroupHistorySnapshot()
        // An empty history shows a muted welcome text and skips the scroll; the else branch sets
        // the colour back because the same TextView is reused.
        if (groupLog.isEmpty()) {
            chatLogView.text = "Welcome to #ODC Group IRC.\nTap 'Join #ODC' to announce your callsign."
            chatLogView.setTextColor(TEXT_MUTED)
        } else {
            chatLogView.setTextColor(TEXT_PRIMARY)
            val builder = SpannableStringBuilder()
            groupLog.forEachIndexed { index, entry ->
                if (index > 0) builder.append("\n")
                
                // Span ranges come from the builder length before and after each append: at length
                // 20, appending a 4-character time prefix colours positions 20 to 24.
                val timeStart = builder.length
                builder.append("[${AprsEngine.formatTime(entry.timestampMs)}] ")
                builder.setSpan(ForegroundColorSpan(TEXT_MUTED), timeStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                val nickStart = builder.length
                builder.append("<${entry.sender}> ")
                // Outgoing entries are emerald and incoming ones cyan, so the user's own lines
                // stand out.
                val nickColor = if (entry.isOutgoing) ACCENT_EMERALD else ACCENT_CYAN
                builder.setSpan(ForegroundColorSpan(nickColor), nickStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(StyleSpan(Typeface.BOLD), nickStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                builder.append(entry.text)
            }
            // Linkify runs over the finished text, so web URLs inside messages become clickable
            // spans next to the colour spans.
            Linkify.addLinks(builder, Linkify.WEB_URLS)
            chatLogView.text = builder
            // Posting the scroll lets it run after the new text has been laid out; scrolling at
            // once would use the old height and could miss the last line.
            chatScroll.post { chatScroll.fullScroll(View.FOCUS_DOWN) }
        }

        // The roster is redrawn from scratch on each render, so the list matches the latest
        // snapshot.
        nickListContainer.removeAllViews()
        val roster = AprsEngine.getGroupRosterSnapshot()
        roster.forEach { callsign ->
            UiHelpers.label(this, callsign, 13f, TEXT_PRIMARY, true).apply {
                setPadding(0, UiHelpers.dp(context, 4), 0, UiHelpers.dp(context, 4))
                setOnClickListener {
                    // Direct DM
                    val intent = Intent(this@GroupChatActivity, ChatActivity::class.java).apply {
                        // Opens a direct chat, passing the tapped callsign under the key
                        // "peerCall".
                        putExtra("peerCall", callsign)
                    }
                    startActivity(intent)
                }
                nickListContainer.addView(this)
            }
        }
    }
}
