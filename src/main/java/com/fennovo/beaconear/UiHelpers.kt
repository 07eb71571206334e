/*
 * Builds Android widgets in code with one shared dark palette: each factory creates a view,
 * applies palette colors, text size and padding, and returns it for the caller to place. Every dp
 * size goes through dp(), which uses the given context's display metrics. Inputs, buttons and
 * spinners each get a new rounded, stroked GradientDrawable from cardDrawable. cannedRow puts
 * compact buttons from button() in a scrolling row. row, cannedRow and spacer set
 * LinearLayout.LayoutParams, so they expect a LinearLayout parent.
 */
package com.fennovo.beaconear

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

/**
 * Shared Material-Dark visual helpers.
 */
object UiHelpers {

    // Dark-mode palette
    val BG_PRIMARY        = Color.parseColor("#0F172A")
    /**
     * These are parsed once when the object is first used and stored as ARGB ints, so they can be
     * passed wherever a color Int is expected.
     */
    val BG_SURFACE        = Color.parseColor("#1E293B")
    val BG_INPUT          = Color.parseColor("#0B1220")
    val BORDER_COLOR      = Color.parseColor("#334155")
    val ACCENT_CYAN       = Color.parseColor("#38BDF8")
    val ACCENT_EMERALD    = Color.parseColor("#34D399")
    val BG_EMERALD_GLOW   = Color.parseColor("#064E3B")
    val TEXT_PRIMARY      = Color.parseColor("#F8FAFC")
    val TEXT_MUTED        = Color.parseColor("#94A3B8")
    val DANGER_RED        = Color.parseColor("#EF4444")
    val WARN_AMBER        = Color.parseColor("#F59E0B")

    /**
     * applyDimension scales by the screen density and toInt() truncates toward zero, so 10 dp at
     * density 2.75 gives 27.5 and then 27 px, and 1 dp at density 0.75 gives 0 px.
     */
    fun dp(ctx: Context, value: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), ctx.resources.displayMetrics
        ).toInt()

    /**
     * Because ctx follows parameters that have defaults, a call that leaves any default out must
     * pass ctx by name; the callers in this object pass all five values by position.
     */
    fun cardDrawable(
        // Parameters have default values (accept them or omit them)
        fillColor: Int = BG_SURFACE,
        strokeColor: Int = BORDER_COLOR,
        radiusDp: Int = 10,
        strokeDp: Int = 1,
        ctx: Context // Non-optional, must be provided last
    ): GradientDrawable = GradientDrawable().apply {
        setColor(fillColor)
        // The radius is converted to pixels here, so the default 10 dp at density 2 gives 20 px
        // corners.
        cornerRadius = dp(ctx, radiusDp).toFloat()
        setStroke(dp(ctx, strokeDp), strokeColor)
    }

    /**
     * textSize here is in sp. Bold keeps the current font family and only changes its style; when
     * bold is false the default typeface stays.
     */
    fun label(ctx: Context, text: String, sizeSp: Float = 14f, color: Int = TEXT_PRIMARY, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * Only web URLs are turned into link spans.
     */
    fun linkifiedText(ctx: Context, text: String, sizeSp: Float = 14f, color: Int = TEXT_PRIMARY): TextView =
        TextView(ctx).apply {
            val spannable = SpannableString(text)
            Linkify.addLinks(spannable, Linkify.WEB_URLS)
            this.text = spannable
            textSize = sizeSp
            setTextColor(color)
            setLinkTextColor(ACCENT_CYAN)
            // Without LinkMovementMethod the links would be drawn but taps on them would do
            // nothing.
            movementMethod = LinkMovementMethod.getInstance()
        }

    fun input(
        ctx: Context,
        hint: String = "",
        initial: String = "",
        decimal: Boolean = false,
        signed: Boolean = false,
        allCaps: Boolean = false,
        multiLine: Boolean = false
    ): EditText = EditText(ctx).apply {
        this.hint = hint
        setText(initial)
        setTextColor(TEXT_PRIMARY)
        setHintTextColor(TEXT_MUTED)
        textSize = 14f
        // Padding is set after the background, because assigning a background can replace the
        // view's padding with the drawable's.
        background = cardDrawable(BG_INPUT, BORDER_COLOR, 8, 1, ctx)
        setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10))
        // Exactly one base type is chosen, and the multi-line flag is added afterwards, so allCaps
        // plus multiLine gives TEXT or CAP_CHARACTERS or MULTI_LINE.
        inputType = when {
            // The signed flag is only added together with decimal, so signed has no effect
            // unless decimal is set; decimal also takes precedence over allCaps.
            decimal -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                    if (signed) InputType.TYPE_NUMBER_FLAG_SIGNED else 0
            allCaps -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            else -> InputType.TYPE_CLASS_TEXT
        }.let { base -> if (multiLine) base or InputType.TYPE_TEXT_FLAG_MULTI_LINE else base }
        // The box is at least three lines tall and its text starts at the top-left instead of
        // being centered vertically.
        if (multiLine) { minLines = 3; gravity = Gravity.TOP or Gravity.START }
    }

    fun button(
        ctx: Context,
        text: String,
        bgColor: Int = BG_SURFACE,
        textColor: Int = TEXT_PRIMARY,
        strokeColor: Int = BORDER_COLOR,
        compact: Boolean = false,
        isTab: Boolean = false
    ): Button = Button(ctx).apply {
        this.text = text
        // Turning off all-caps shows the label exactly as given.
        isAllCaps = false
        setTextColor(textColor)
        // A button that is both compact and a tab uses 12 sp, with 4 dp side padding and 5 dp top
        // and bottom padding.
        textSize = if (compact || isTab) 12f else 13f
        setTypeface(typeface, Typeface.BOLD)
        background = cardDrawable(bgColor, strokeColor, 8, 1, ctx)
        // A tab shares its row with two or three others, so it keeps little side padding.
        setPadding(
            dp(ctx, if (isTab) 4 else if (compact) 8 else 12),
            dp(ctx, if (compact) 5 else 8),
            dp(ctx, if (isTab) 4 else if (compact) 8 else 12),
            dp(ctx, if (compact) 5 else 8)
        )
        // TextView's minHeight and minWidth and View's minimumHeight and minimumWidth are separate
        // limits, so all four are cleared to let the padding alone set the size.
        minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
    }

    fun checkBox(ctx: Context, text: String, checked: Boolean): CheckBox = CheckBox(ctx).apply {
        this.text = text
        isChecked = checked
        setTextColor(TEXT_PRIMARY)
        textSize = 14f
        // valueOf applies one color to every state, so the box is cyan whether checked or not.
        buttonTintList = ColorStateList.valueOf(ACCENT_CYAN)
    }

    /** Material-Dark spinner with dark item and dropdown views */
    fun spinner(ctx: Context, items: List<String>, selected: String? = null): Spinner =
        Spinner(ctx).apply {
            background = cardDrawable(BG_INPUT, BORDER_COLOR, 8, 1, ctx)

            val adapt = object : ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, items) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // The cast works because the platform spinner item layouts used here have a
                    // TextView root; this styles the item shown in the closed spinner.
                    val v = super.getView(position, convertView, parent) as TextView
                    v.setTextColor(TEXT_PRIMARY); v.textSize = 14f; v.setPadding(dp(ctx,8), dp(ctx,8), dp(ctx,8), dp(ctx,8))
                    return v
                }
                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Each row of the open list gets the surface fill and wider padding than the
                    // closed view.
                    val v = super.getDropDownView(position, convertView, parent) as TextView
                    v.setBackgroundColor(BG_SURFACE)
                    v.setTextColor(TEXT_PRIMARY)
                    v.textSize = 14f
                    v.setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
                    return v
                }
            }
            // This makes super.getDropDownView inflate the dropdown layout, which is then restyled
            // above.
            adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            this.adapter = adapt
            // The match is by exact string, and indexOf returns the first match, so with
            // duplicates the earliest one is chosen. A null or missing value keeps the spinner's
            // default position.
            if (selected != null) { val idx = items.indexOf(selected); if (idx >= 0) setSelection(idx) }
        }

    /**
     * Canned replies: a horizontally scrolling row with a compact button for each message, which
     * sends that message when tapped.
     */
    fun cannedRow(ctx: Context, messages: List<String>, send: (String) -> Unit): HorizontalScrollView =
        HorizontalScrollView(ctx).apply {
            // The list scrolls by swipe without a visible bar, and the row has an 8 dp top margin
            // inside its LinearLayout parent.
            isHorizontalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(ctx, 8) }
            // A HorizontalScrollView holds only one child, so the buttons go into this inner row.
            val buttons = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            messages.forEachIndexed { index, text ->
                buttons.addView(button(ctx, text, BG_SURFACE, ACCENT_CYAN, BORDER_COLOR, true).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT).also {
                        // Gaps go only between buttons, so three messages give two 6 dp gaps. An
                        // empty list gives an empty row.
                        if (index > 0) it.leftMargin = dp(ctx, 6)
                    }
                    // Each lambda captures its own text, so a tap sends that button's message.
                    setOnClickListener { send(text) }
                })
            }
            addView(buttons)
        }

    fun row(ctx: Context, topMarginDp: Int = 6): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        // Children of different heights line up on their vertical centers.
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(ctx, topMarginDp) }
    }

    fun col(ctx: Context, paddingDp: Int = 0): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // A zero or negative value leaves the layout's existing padding unchanged. No layout
        // params are set, so the parent's defaults apply.
        if (paddingDp > 0) setPadding(dp(ctx, paddingDp), dp(ctx, paddingDp), dp(ctx, paddingDp), dp(ctx, paddingDp))
    }

    fun spacer(ctx: Context, heightDp: Int = 8): View = View(ctx).apply {
        // The view is 1 px wide and only adds vertical space between items in a vertical
        // LinearLayout.
        layoutParams = LinearLayout.LayoutParams(1, dp(ctx, heightDp))
    }
}
