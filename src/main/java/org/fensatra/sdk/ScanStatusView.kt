/*
 * Shows the scan prompt text above a powered-by mark in a vertical column, with the text taking
 * all the spare height. The constructor picks an initial verification or enrollment prompt, and
 * updateStatus later replaces it from the gesture, connect-dots, side and scan-index inputs. The
 * color and visibility properties push each new value straight to the child views through their
 * setters, so they can be changed after construction. Every string comes from LanguageUtils with
 * an English fallback.
 */
package org.fensatra.sdk

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.error.InterTypefaces
import org.fensatra.sdk.internal.DisplayUtils.dpToPx
import org.fensatra.sdk.internal.LanguageUtils

class ScanStatusView @JvmOverloads constructor(
    context: Context,
    isVerification: Boolean,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val statusText: AppCompatTextView
    private val poweredByIcon: PoweredByView
    /**
     * The setter updates the live text view; init reads the initial value directly, without going
     * through the setter.
     */
    var defaultTextColor: Int = Color.WHITE
        set(value) {
            field = value
            statusText.setTextColor(value)
        }
    var poweredByColor: Int = Color.WHITE
        set(value) {
            field = value
            poweredByIcon.tintColor = value
        }
    var poweredByVisible: Boolean = true
        set(value) {
            field = value
            // INVISIBLE rather than GONE, so the mark keeps its space and the weighted text area
            // does not grow into it.
            poweredByIcon.visibility = if (value) View.VISIBLE else View.INVISIBLE
        }
    var tipBackgroundColor: Int = 0x1AFFFFFF

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dpToPx(24, context), 0, dpToPx(24, context), 0)

        val initialText = if (isVerification) {
            // Verification and enrollment start from different prompts; the first updateStatus
            // call that passes the early return overwrites either one.
            localize("scan_default_status", "Scan Your Hand")
        } else {
            localize("scan_default_status_enroll", "Scan your first hand")
        }
        statusText = AppCompatTextView(context).apply {
            text = initialText
            setTextColor(defaultTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
            typeface = InterTypefaces.getSemiBold(context)
            gravity = Gravity.CENTER
            letterSpacing = -0.02f
            setLineSpacing(0f, 1.2f)
        }
        // Zero height with weight 1 makes the text fill whatever height the powered-by mark and
        // its margin leave.
        addView(statusText, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        poweredByIcon = PoweredByView(context).apply {
            tintColor = poweredByColor
        }
        addView(
            poweredByIcon,
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(16, context)
            }
        )
    }

    /**
     * For example, side=1, scanIndex=3, gesture=0 and connectDots=null shows the right-hand
     * "again" text, while scanIndex=2 with the same inputs shows "Scan right palm". With side=-1,
     * gesture=0 and non-null connectDots, the text becomes "Connect the dots".
     */
    fun updateStatus(gesture: Int, connectDots: LongArray?, side: Int, scanIndex: Int) {
        // Nothing to show, so the current text is kept. Otherwise the text is always replaced,
        // even with an empty string when side is not 0 or 1.
        if (side == -1 && gesture <= 0 && connectDots == null) return
        var text = ""
        // scanIndex 1 or 3 picks the "again" wording for the palm prompts.
        val isRetry = scanIndex == 1 || scanIndex == 3
        when (side) {
            0 -> text = if (isRetry) localize("scan_position_left_hand_again", "Nice — keep going") else localize("scan_position_left_hand", "Scan left palm")
            1 -> text = if (isRetry) localize("scan_position_right_hand_again", "Almost done — last scan") else localize("scan_position_right_hand", "Scan right palm")
        }
        // Gesture wins over connect-dots, and both win over the palm prompt. For example,
        // gesture=2, side=0 shows "Show gesture".
        if (gesture > 0) {
            text = localize("scan_show_gesture", "Show gesture")
        } else if (connectDots != null) {
            text = localize("scan_connect_dots", "Connect the dots")
        }
        statusText.text = text
    }

    private fun localize(key: String, fallback: String): String {
        // Every prompt in this view goes through here, keeping each key paired with its English
        // fallback.
        return LanguageUtils.getLocalizedString(context, key, fallback)
    }
}
