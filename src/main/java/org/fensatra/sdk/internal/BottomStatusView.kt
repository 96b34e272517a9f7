/*
 * Builds a horizontally centered vertical column with a status text above a wrap-sized
 * PoweredByView that sits on a 16dp bottom margin. The color and visibility properties write
 * straight through to the child views, so they can be changed after construction. updateScanHint
 * rewrites the status text from hand state, gesture count and dot data. Gesture and dot prompts
 * take priority over the hand prompt.
 */
package org.fensatra.sdk.internal

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView

/** Vertical stack of the status text above the "Powered by …" badge. */
internal class BottomStatusView @JvmOverloads constructor(
    context: Context,
    isDefaultScan: Boolean,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    val statusText: AppCompatTextView

    /**
     * The setter repaints statusText at once. The initializer does not call the setter, so init
     * applies the starting white itself.
     */
    var defaultTextColor: Int = 0xFFFFFFFF.toInt()
        set(value) {
            field = value
            statusText.setTextColor(value)
        }

    var tipBackgroundColor: Int = 0x1AFFFFFF

    val poweredByView: PoweredByView

    var poweredByColor: Int = 0xFFFFFFFF.toInt()
        set(value) {
            field = value
            poweredByView.setTintColor(value)
        }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the badge keeps its space and the status text
     * does not grow.
     */
    var poweredByVisible: Boolean = true
        set(value) { field = value; poweredByView.visibility = if (value) View.VISIBLE else View.INVISIBLE }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val hPad = DisplayUtils.dpToPx(24, context)
        setPadding(hPad, 0, hPad, 0)

        val defaultText = if (isDefaultScan) localizedString("very_scan_default_status", "Scan Your Hand")
            else localizedString("very_scan_default_status_enroll", "Scan your first hand")

        statusText = AppCompatTextView(context).apply {
            text = defaultText
            setTextColor(defaultTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
            typeface = TypefaceProvider.statusTypeface(context)
            gravity = Gravity.CENTER
            letterSpacing = -0.02f
            setLineSpacing(0f, 1.2f)
        }
        // Zero height with weight 1 lets the text fill whatever height the badge leaves.
        addView(statusText, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        poweredByView = PoweredByView(context).apply { setTintColor(poweredByColor) }
        addView(poweredByView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = DisplayUtils.dpToPx(16, context)
        })
    }

    fun updateScanHint(gestureCount: Int, dots: LongArray?, handState: Int, activeHand: Int) {
        // With no hand state (-1), no gestures and no dots, the current text is kept. Any
        // handState other than 0 or 1 leaves the text empty unless a gesture or dot prompt
        // applies.
        if (handState == -1 && gestureCount <= 0 && dots == null) return
        var text = ""
        // activeHand 1 or 3 selects the "again" wording.
        val isRetry = (activeHand == 1 || activeHand == 3)
        when (handState) {
            0 -> text = if (isRetry) localizedString("very_scan_position_left_hand_again", "Nice — keep going")
                        else localizedString("very_scan_position_left_hand", "Scan left palm")
            1 -> text = if (isRetry) localizedString("very_scan_position_right_hand_again", "Almost done — last scan")
                        else localizedString("very_scan_position_right_hand", "Scan right palm")
        }
        // Gestures outrank dots, and both override the hand prompt. For example, handState 1 with
        // activeHand 3 gives "Almost done — last scan", but adding gestureCount 2 gives "Show
        // gesture".
        if (gestureCount > 0) {
            text = localizedString("very_scan_show_gesture", "Show gesture")
        } else if (dots != null) {
            text = localizedString("very_scan_connect_dots", "Connect the dots")
        }
        statusText.text = text
    }

    fun localizedString(key: String, fallback: String): String =
        LanguageUtils.getLocalizedString(context, key, fallback)
}
