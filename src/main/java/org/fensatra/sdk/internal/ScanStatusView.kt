package org.fensatra.sdk.internal

import android.content.Context
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

/**
 * Status text view for the scan screen.
 *
 * Uses a vertical LinearLayout to host two states:
 * 1. Status-only: single text view that fills all vertical space, centered
 * 2. Status + disclosure: status text on top, disclosure text below it, powered-by pill at the bottom
 */
internal class ScanStatusView @JvmOverloads constructor(
    context: Context,
    isVerify: Boolean,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    var defaultTextColor: Int = 0xFFFFFFFF.toInt()
        set(value) {
            field = value
            statusTitleView.setTextColor(value)
        }

    var poweredByColor: Int = 0xFFFFFFFF.toInt()
        set(value) {
            field = value
            poweredByView.setTintColor(value)
        }

    /** Whether the powered-by pill is visible. */
    var poweredByVisible: Boolean = true
        set(value) {
            field = value
            // A hidden pill collapses when disclosure content is shown, otherwise it keeps its space
            poweredByView.visibility = when {
                value -> View.VISIBLE
                hasDisclosureContent -> View.GONE
                else -> View.INVISIBLE
            }
        }

    var tipBackgroundColor: Int = 0x1AFFFFFF

    /** Whether the last [showDisclosure] call had disclosure text. */
    var hasDisclosureContent: Boolean = false
        private set

    /**
     * The setter does not run for the initial value, so the default color is applied here. The
     * title's text depends on isVerify.
     */
    private val statusTitleView = AppCompatTextView(context).apply {
        text = if (isVerify) {
            localizedString("very_scan_default_status", "Scan Your Hand")
        } else {
            localizedString("very_scan_default_status_enroll", "Scan your first hand")
        }
        setTextColor(defaultTextColor)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
        typeface = FontLoader.getSemiBoldTypeface(context)
        gravity = Gravity.CENTER
        letterSpacing = -0.02f
        setLineSpacing(0f, 1.2f)
    }

    private var disclosureView: AppCompatTextView? = null

    // Text color of the disclosure text
    var bodyTextColor: Int = 0xFFFFFFFF.toInt()
        private set

    /**
     * Shows disclosure text between the status title and the powered-by pill.
     * - Rich text rendered via [HtmlCompat]; http(s) URL spans are intercepted via [LinkClickSpan].
     * - When this content is provided, the status title is pinned at the top via compact margins.
     * - The powered-by pill is kept below the disclosure.
     *
     * @param bodyTextColor  Color for disclosure text.
     */
    fun showDisclosure(
        disclosureHtml: String?,
        disclosureFontSizePx: Float,
        bodyTextColor: Int,
        onDisclosureLinkClick: DisclosureLinkClickListener,
    ) {
        // Drop any earlier disclosure first so repeated calls never stack views. A null or blank
        // html leaves none.
        disclosureView?.let { removeView(it) }
        disclosureView = null

        this.bodyTextColor = bodyTextColor

        val hasDisclosure = !disclosureHtml.isNullOrBlank()
        hasDisclosureContent = hasDisclosure

        // --- Layout: pin status text near top when disclosure is present ---
        setPadding(
            paddingLeft,
            if (hasDisclosure) dpToPx(12, context) else paddingTop,
            paddingRight,
            if (hasDisclosure) dpToPx(8, context) else 0,
        )

        // Status text: give it a fixed height (no flex) when disclosure present
        statusTitleView.layoutParams = if (hasDisclosure) {
            // With no weight the title keeps its text height, so the disclosure and pill fit below
            // it.
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(14, context)
            }
        } else {
            createStatusParams()
        }

        // --- Disclosure text view ---
        if (disclosureHtml != null && hasDisclosure) {
            val displayHtml = HtmlCompat.fromHtml(disclosureHtml, HtmlCompat.FROM_HTML_MODE_LEGACY)
            val ssb = SpannableStringBuilder(displayHtml)

            // Trim trailing newlines that HtmlCompat converts from certain block HTML tags
            // (e.g. <div> → trailing \n) so the text doesn't render with blank-line gaps.
            while (ssb.isNotEmpty() && ssb[ssb.length - 1] == '\n') {
                ssb.delete(ssb.length - 1, ssb.length)
            }

            // Intercept http(s) links that have a host; other links become plain text.
            val urlSpans = ssb.getSpans(0, ssb.length, URLSpan::class.java)
            var hasInterceptedLinks = false
            for (span in urlSpans) {
                val start = ssb.getSpanStart(span)
                val end = ssb.getSpanEnd(span)
                val flags = ssb.getSpanFlags(span)
                val url = span.url
                // Every URLSpan is removed. Only http(s) links with a non-blank host get a click
                // span again, at the same range and flags. Links such as mailto: or relative paths
                // stay as plain text.
                ssb.removeSpan(span)

                val uri = Uri.parse(url)
                val scheme = uri.scheme?.lowercase()
                val host = uri.host

                val isValidHttpUrl = (scheme == "https" || scheme == "http") && !host.isNullOrBlank()

                if (isValidHttpUrl) {
                    hasInterceptedLinks = true
                    ssb.setSpan(LinkClickSpan(onDisclosureLinkClick, url, this), start, end, flags)
                }
            }

            // Zero or negative sizes fall back to 12.
            val fontSize = if (disclosureFontSizePx > 0) disclosureFontSizePx else 12f

            val view = AppCompatTextView(context).apply {
                text = ssb
                setTextColor(bodyTextColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
                typeface = FontLoader.getRegularTypeface(context)
                gravity = Gravity.START
                textAlignment = TEXT_ALIGNMENT_VIEW_START
                setLineSpacing(0f, 1.15f)
                // The movement method, transparent highlight and 48dp minimum height apply only
                // when at least one link survived.
                if (hasInterceptedLinks) {
                    movementMethod = LinkMovementMethod.getInstance()
                    highlightColor = 0 // transparent highlight
                    // Minimum touch target height
                    minHeight = dpToPx(48, context)
                }
            }
            disclosureView = view
            // Inserting at the pill's index keeps the child order: title, disclosure, pill.
            addView(view, indexOfChild(poweredByView), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        // --- Powered-by pill ---
        poweredByView.layoutParams = createTipParams(hasDisclosure)
        // Padding and layout params changed above, so a new layout pass is requested.
        requestLayout()
    }

    /**
     * Returns the status text currently displayed, or empty string when there is none.
     */
    fun getCurrentStatusText(): String = statusTitleView.text?.toString().orEmpty()

    /**
     * Shows or hides the status text title.
     */
    fun setStatusTitleVisible(visible: Boolean) {
        statusTitleView.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * Resolves the user-facing status text from scan state and updates the view.
     * Returns the resolved text, or null if there is no state to show.
     */
    fun resolveStatusText(
        interruptionStatus: Int,
        currentGesture: LongArray?,
        gestureSuccessFlag: Int,
        handPoseRecoveryFlag: Int,
    ): String? {
        // With no state at all this returns null and leaves the current title untouched.
        if (gestureSuccessFlag == -1 && interruptionStatus <= 0 && currentGesture == null) return null

        // Flags 1 and 3 select the "again" wording.
        val isRecovery = handPoseRecoveryFlag == 1 || handPoseRecoveryFlag == 3
        val status = when {
            gestureSuccessFlag == 0 -> if (isRecovery) {
                localizedString("very_scan_position_left_hand_again", "Nice — keep going")
            } else {
                localizedString("very_scan_position_left_hand", "Scan left palm")
            }
            gestureSuccessFlag == 1 -> if (isRecovery) {
                localizedString("very_scan_position_right_hand_again", "Almost done — last scan")
            } else {
                localizedString("very_scan_position_right_hand", "Scan right palm")
            }
            else -> ""
        }
        // Interruption takes priority over gesture, and gesture over hand status. A success flag
        // other than 0 or 1, with neither of the others set, shows empty text.
        val positionStatus = when {
            interruptionStatus > 0 -> localizedString("very_scan_show_gesture", "Show gesture")
            currentGesture != null -> localizedString("very_scan_connect_dots", "Connect the dots")
            else -> status
        }
        statusTitleView.text = positionStatus
        return positionStatus
    }

    private fun localizedString(key: String, fallback: String): String {
        return ResourceStrings.localize(context, key, fallback)
    }

    private fun createTipParams(hasDisclosure: Boolean): LayoutParams {
        return LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            // The top margin applies only with a disclosure, spacing the pill from the text above.
            topMargin = if (hasDisclosure) dpToPx(16, context) else 0
            // Space below the pill
            bottomMargin = dpToPx(16, context)
        }
    }

    companion object {
        /**
         * Params for the status TextView when no disclosure is shown:
         * full width, taking all remaining vertical space.
         */
        private fun createStatusParams(): LayoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
    }

    /**
     * Assigned in the init block below. The setters above touch it only after construction; the
     * initial values never call them.
     */
    private val poweredByView: TintedIconView

    /**
     * Runs after the property initializers above, so statusTitleView already exists here.
     */
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dpToPx(16, context), 0, dpToPx(16, context), 0)

        // Status text — fills all vertical space, centers text within itself
        addView(statusTitleView, createStatusParams())

        // Powered-by pill at the bottom
        poweredByView = TintedIconView(context).apply {
            setTintColor(poweredByColor)
        }
        // The pill starts with no top margin, matching the layout without a disclosure.
        addView(poweredByView, createTipParams(false))
    }
}
