/*
 * Shows a rounded, translucent pill at the bottom centre of the screen with a localized
 * hand-positioning instruction, fading it in and out as hint updates arrive. Callers send updates
 * through show(), which stores each one as the pending hint and renders at most once every 300 ms;
 * updates inside that window only replace the pending one. Rendering either updates the text and
 * fades it in, or, for an update with no text to display, starts a hide timer so the text stays at
 * least 800 ms after it last changed or appeared. suppress() and resume() both cancel the timers
 * and clear the pending hint, and resume() also resets the timestamps.
 */
package org.fensatra.sdk

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import app.error.InterTypefaces
import org.fensatra.sdk.internal.DisplayUtils
import org.fensatra.sdk.internal.LanguageUtils

/**
 * Floating overlay that shows live hand-adjustment instructions during scanning.
 * Positioned near the bottom of the screen.
 */
class AdjustmentHintView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * A single text view is reused for every hint, and renderHint() replaces its text only when
     * the localized string differs.
     */
    private val label: TextView = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 15f
        typeface = InterTypefaces.getSemiBold(context)
        gravity = Gravity.CENTER
    }

    // Minimum time each hint stays visible before it can be replaced.
    // Prevents rapid flickering.
    private val minShowMillis = 300L
    // Time to keep the hint visible after the last update before fading out.
    private val hideDelayMillis = 800L

    /**
     * Uptime of the last renderHint() call, whether that call showed or hid text; show() measures
     * the 300 ms throttle from this value.
     */
    private var lastShownAt = 0L
    /**
     * Uptime when the label text last changed or the view last started fading in; scheduleHide()
     * counts the 800 ms hold from this value.
     */
    private var lastTextChangeAt = 0L
    /**
     * Latest update as (hint key, gesture, touch points); a delayed render reads whatever is
     * stored here when it fires, so the newest update wins.
     */
    private var pendingHint: Triple<Int, Int, LongArray?>? = null
    private var pendingShowRunnable: Runnable? = null
    private var pendingHideRunnable: Runnable? = null
    private var suppressed = false

    init {
        val pill = FrameLayout(context).apply {
            val bg = GradientDrawable().apply {
                setColor(0xCC000000.toInt())
                cornerRadius = DisplayUtils.dpToPx(20f, context)
            }
            background = bg
            setPadding(
                DisplayUtils.dpToPx(20, context),
                DisplayUtils.dpToPx(10, context),
                DisplayUtils.dpToPx(20, context),
                DisplayUtils.dpToPx(10, context),
            )
            addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }

        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = DisplayUtils.dpToPx(24, context)
        }
        addView(pill, lp)

        // The view starts hidden, and renderHint() makes it visible from alpha 0 on the first hint
        // that has displayable text.
        visibility = GONE
    }

    /**
     * Suppresses the hint until resume() is called.
     */
    fun suppress() {
        suppressed = true
        pendingShowRunnable?.let { removeCallbacks(it) }
        pendingShowRunnable = null
        pendingHideRunnable?.let { removeCallbacks(it) }
        pendingHideRunnable = null
        pendingHint = null
        if (visibility == VISIBLE) {
            animate().cancel()
            animate().alpha(0f).setDuration(150).withEndAction { visibility = GONE }.start()
        }
    }

    fun resume() {
        suppressed = false
        pendingShowRunnable?.let { removeCallbacks(it) }
        pendingShowRunnable = null
        pendingHideRunnable?.let { removeCallbacks(it) }
        pendingHideRunnable = null
        pendingHint = null
        // Zeroed timestamps let the next show() render immediately instead of waiting out the
        // throttle.
        lastShownAt = 0L
        lastTextChangeAt = 0L
        animate().cancel()
        visibility = GONE
        // Setting alpha to 0 together with GONE makes the next displayed hint fade in from fully
        // transparent.
        alpha = 0f
    }

    fun show(hintKey: Int, gesture: Int, touchPoints: LongArray?) {
        if (suppressed) return
        pendingHint = Triple(hintKey, gesture, touchPoints)
        val now = SystemClock.uptimeMillis()
        val timeSinceShow = now - lastShownAt
        // Example: a last render at 1000 ms and an update at 1100 ms give 100 ms elapsed, so a
        // render is posted 200 ms later, at 1300 ms.
        if (timeSinceShow >= minShowMillis) {
            // Enough time has passed — render immediately
            renderHint()
        } else if (pendingShowRunnable == null) {
            // Schedule the hint to render after the minimum display time
            val delayMs = minShowMillis - timeSinceShow
            // Clearing the field inside the runnable lets a later update schedule again; while the
            // runnable is posted, further updates only overwrite pendingHint.
            val runnable = Runnable {
                pendingShowRunnable = null
                renderHint()
            }
            pendingShowRunnable = runnable
            postDelayed(runnable, delayMs)
        }
    }

    private fun renderHint() {
        val hint = pendingHint ?: return
        // The timestamp is taken before deciding whether to show or hide, so hide updates also
        // count toward the 300 ms throttle.
        lastShownAt = SystemClock.uptimeMillis()
        val (hintKey, gesture, touchPoints) = hint

        val entry = hints[hintKey]
        // Text is shown only for a known positive hint key without a gesture or touch points;
        // every other update lets the current hint fade out.
        val hideHint = gesture > 0 || touchPoints != null || entry == null || hintKey <= 0
        if (hideHint) {
            scheduleHide()
        } else {
            val displayText = LanguageUtils.getLocalizedString(context, entry.key, entry.text)
            // Cancel any pending hide — we have new text to show
            pendingHideRunnable?.let { removeCallbacks(it) }
            pendingHideRunnable = null
            // Cancelling stops a running fade-out before its end action can set the view to GONE,
            // because ViewPropertyAnimator skips end actions on cancel.
            animate().cancel()
            if (label.text?.toString() != displayText) {
                label.text = displayText
                lastTextChangeAt = SystemClock.uptimeMillis()
            }
            // An alpha below 1 covers a fade-in still running or a fade-out just cancelled; in
            // either case the view animates back to full opacity over 200 ms.
            if (visibility != VISIBLE || alpha < 1f) {
                // Track when hint actually becomes visible for hideDelayMillis
                lastTextChangeAt = SystemClock.uptimeMillis()
                if (visibility != VISIBLE) {
                    alpha = 0f
                    visibility = VISIBLE
                }
                animate().alpha(1f).setDuration(200).start()
            }
        }
    }

    private fun scheduleHide() {
        // Together with the next check, this means a hide is scheduled only when the view is
        // visible and no hide timer is already posted.
        if (visibility != VISIBLE && pendingHideRunnable == null) return
        // Don't reschedule if a hide is already pending — let the existing timer run.
        if (pendingHideRunnable != null) return
        val now = SystemClock.uptimeMillis()
        val timeSinceChange = now - lastTextChangeAt
        // Example: text changed at 5000 ms and a hide requested at 5300 ms give 300 ms, so the
        // fade-out is posted 500 ms later, at 5800 ms.
        if (timeSinceChange >= hideDelayMillis) {
            // Hint has been visible long enough — fade out immediately
            fadeOut()
        } else {
            // Schedule fade-out after remaining hint display time
            val delayMs = hideDelayMillis - timeSinceChange
            val runnable = Runnable {
                pendingHideRunnable = null
                fadeOut()
            }
            pendingHideRunnable = runnable
            postDelayed(runnable, delayMs)
        }
    }

    private fun fadeOut() {
        if (visibility != VISIBLE) return
        animate().alpha(0f).setDuration(150).withEndAction { visibility = GONE }.start()
    }

    private data class AdjustmentEntry(val key: String, val text: String)

    /**
     * Maps each hint key to a string resource name and a default text, both passed to
     * LanguageUtils; keys missing here, such as 14 to 19, never show text.
     */
    private val hints = mapOf(
        0 to AdjustmentEntry("status_keep_still", "Hold still"),
        1 to AdjustmentEntry("status_move_hand_left", "Move your hand left"),
        2 to AdjustmentEntry("status_move_hand_right", "Move your hand right"),
        3 to AdjustmentEntry("status_move_hand_up", "Move your hand up"),
        4 to AdjustmentEntry("status_move_hand_down", "Move your hand down"),
        5 to AdjustmentEntry("status_move_hand_closer", "Bring your hand closer"),
        6 to AdjustmentEntry("status_move_hand_farther", "Move your hand back a bit"),
        7 to AdjustmentEntry("status_rotate_hand_upward", "Tilt your hand toward you"),
        8 to AdjustmentEntry("status_rotate_hand_parallel", "Keep your hand flat"),
        9 to AdjustmentEntry("status_flip_hand_over", "Place palm in front of camera"),
        10 to AdjustmentEntry("status_spread_fingers", "Open your hand wide"),
        11 to AdjustmentEntry("status_straighten_fingers", "Straighten your fingers"),
        12 to AdjustmentEntry("status_spread_thumb", "Move your thumb out to the side"),
        13 to AdjustmentEntry("status_straighten_thumb", "Straighten your thumb"),
        20 to AdjustmentEntry("status_brighten_hand", "Find a brighter spot"),
        21 to AdjustmentEntry("status_darken_hand", "Try moving out of direct light"),
        22 to AdjustmentEntry("status_focus_hand", "Hold still for a moment"),
        23 to AdjustmentEntry("status_keep_still", "Hold still"),
    )
}
