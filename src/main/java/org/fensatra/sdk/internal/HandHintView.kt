/*
 * Shows a positioning hint chosen by rank, or hides the pill when the input calls for no hint.
 * Each showHint stores its input in pendingHint and then either applies it at once or relies on
 * one delayed runnable. Because later calls overwrite pendingHint, that runnable applies the
 * newest hint. applyPendingHint either shows text or calls scheduleHide. The two timestamps
 * connect them: lastShownTime paces applies, and lastVisibleTime sets how long a message stays
 * before a hide may run. Delayed work goes through the view's postDelayed and removeCallbacks, so
 * stop and resetState can cancel it.
 */
package org.fensatra.sdk.internal

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Rounded pill at the bottom of the camera view that shows hand-positioning hints.
 *
 * Updates from [showHint] are throttled to one per [minShowIntervalMs], and a visible
 * message stays for at least [hideDelayMs] before it fades out, so the text does not
 * flicker. [stop] fades the pill out and ignores further hints until [resetState].
 */
internal class HandHintView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    // Hint messages keyed by rank: (string resource key, default text).
    private val messages: Map<Int, AdjustmentEntry> = mapOf(
        0 to AdjustmentEntry("very_status_keep_still",          "Hold still"),
        1 to AdjustmentEntry("very_status_move_hand_left",      "Move your hand left"),
        2 to AdjustmentEntry("very_status_move_hand_right",     "Move your hand right"),
        3 to AdjustmentEntry("very_status_move_hand_up",        "Move your hand up"),
        4 to AdjustmentEntry("very_status_move_hand_down",      "Move your hand down"),
        5 to AdjustmentEntry("very_status_move_hand_closer",    "Bring your hand closer"),
        6 to AdjustmentEntry("very_status_move_hand_farther",   "Move your hand back a bit"),
        7 to AdjustmentEntry("very_status_rotate_hand_upward",  "Tilt your hand toward you"),
        8 to AdjustmentEntry("very_status_rotate_hand_parallel","Keep your hand flat"),
        9 to AdjustmentEntry("very_status_flip_hand_over",      "Place palm in front of camera"),
       10 to AdjustmentEntry("very_status_spread_fingers",      "Open your hand wide"),
       11 to AdjustmentEntry("very_status_straighten_fingers",  "Straighten your fingers"),
       12 to AdjustmentEntry("very_status_spread_thumb",        "Move your thumb out to the side"),
       13 to AdjustmentEntry("very_status_straighten_thumb",    "Straighten your thumb"),
       // Image quality hints.
       20 to AdjustmentEntry("very_status_brighten_hand",       "Find a brighter spot"),
       21 to AdjustmentEntry("very_status_darken_hand",         "Try moving out of direct light"),
       22 to AdjustmentEntry("very_status_focus_hand",          "Hold still for a moment"),
       23 to AdjustmentEntry("very_status_keep_still",          "Hold still"),
    )

    /**
     * Text view inside the rounded container. Its current text is compared with each new message
     * so that repeats do not restart the visibility timer.
     */
    private val messageView: TextView
    /**
     * Measured from lastShownTime, which every apply sets, including applies that end in a hide.
     */
    private val minShowIntervalMs = 300L
    /**
     * Measured from lastVisibleTime, which is the moment the current text appeared or the pill
     * began fading in.
     */
    private val hideDelayMs = 800L

    /**
     * Latest input as adjustment rank, analysis bits and support data. Null when nothing is
     * waiting.
     */
    private var pendingHint: Triple<Int, Int, LongArray?>? = null
    /**
     * Non-null while a throttled apply is queued. This caps queued applies at one.
     */
    private var pendingShow: Runnable? = null
    private var lastShownTime = 0L
    private var lastVisibleTime = 0L
    private var pendingHide: Runnable? = null
    /**
     * Set by stop and cleared only by resetState.
     */
    private var stopped = false

    init {
        val container = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(0xCC000000.toInt())
                cornerRadius = DisplayUtils.dpToPx(20f, context)
            }
            setPadding(
                DisplayUtils.dpToPxInt(20, context),
                DisplayUtils.dpToPxInt(10, context),
                DisplayUtils.dpToPxInt(20, context),
                DisplayUtils.dpToPxInt(10, context)
            )
        }
        messageView = TextView(context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 15f
            typeface = TypefaceProvider.typeface(context)
            gravity = Gravity.CENTER
        }
        container.addView(messageView, FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        val params = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = DisplayUtils.dpToPxInt(24, context)
        }
        addView(container, params)
        // Starts hidden. The first shown hint sets alpha to 0, makes the view visible and fades it
        // in.
        visibility = View.GONE
    }

    /**
     * Queue a hint; it is applied at once or after the remaining throttle interval.
     */
    fun showHint(adjustmentsBits: Int, analysisBits: Int, support: LongArray?) {
        // Hints that arrive after stop are dropped, not queued.
        if (stopped) return
        pendingHint = Triple(adjustmentsBits, analysisBits, support)
        val now = SystemClock.uptimeMillis()
        val elapsed = now - lastShownTime
        // Example: the last apply was at 1000 ms and a call comes at 1200 ms. Elapsed is 200, so
        // the runnable is posted with a 100 ms delay. A call at 1250 ms only replaces pendingHint.
        if (elapsed >= minShowIntervalMs) {
            applyPendingHint()
        } else if (pendingShow == null) {
            val delay = minShowIntervalMs - elapsed
            val runnable = Runnable {
                // Cleared before applying so that the next showHint can queue another run.
                pendingShow = null
                applyPendingHint()
            }
            pendingShow = runnable
            postDelayed(runnable, delay)
        }
    }

    /**
     * Stop showing hints. Pending state is cleared and the view fades out.
     */
    fun stop() {
        stopped = true
        // Removing the queued runnables keeps an apply or hide from running after stop.
        pendingShow?.let { removeCallbacks(it) }
        pendingShow = null
        pendingHide?.let { removeCallbacks(it) }
        pendingHide = null
        pendingHint = null
        // The end action sets the view to GONE once the 150 ms fade finishes.
        if (visibility == View.VISIBLE) {
            animate().cancel()
            animate()
                .alpha(0f)
                .setDuration(150)
                .withEndAction { visibility = View.GONE }
                .start()
        }
    }

    /**
     * Reset internal state so the view can be reused for a new capture session.
     */
    fun resetState() {
        stopped = false
        pendingShow?.let { removeCallbacks(it) }
        pendingShow = null
        pendingHide?.let { removeCallbacks(it) }
        pendingHide = null
        pendingHint = null
        // Zeroed timestamps make elapsed equal to the whole uptime, so the first hint after a
        // reset is not held back by old times.
        lastShownTime = 0L
        lastVisibleTime = 0L
        animate().cancel()
        visibility = View.GONE
        // Leaves the view transparent, ready for the fade-in on the next show.
        alpha = 0f
    }

    fun showIdle() {
        // -1 is a non-positive rank, so applyPendingHint takes the hide path.
        showHint(-1, 0, null)
    }

    private fun applyPendingHint() {
        // Returns with no effect when stop or resetState has cleared the pending hint.
        val (adjustmentsBits, analysisBits, support) = pendingHint ?: return
        // Set before the hide check, so a hide also starts a new throttle interval.
        lastShownTime = SystemClock.uptimeMillis()

        val entry = messages[adjustmentsBits]
        // Analysis bits, support data, unknown or non-positive ranks hide the pill.
        if (analysisBits > 0 || support != null || entry == null || adjustmentsBits <= 0) {
            scheduleHide()
            return
        }
        // Looks up the resource key and falls back to the built-in English text.
        val message = LanguageUtils.getLocalizedString(
            context,
            resKey = entry.key,
            fallback = entry.text,
        )

        // A hide queued for an earlier message would otherwise fade out the new one.
        pendingHide?.let {
            removeCallbacks(it)
            pendingHide = null
        }

        // Cancels any running fade-out, whose end action would otherwise set the view to GONE
        // under the new text.
        animate().cancel()

        // Only changed text restarts the hide delay. Repeating the same message keeps the original
        // lastVisibleTime.
        if (messageView.text?.toString() != message) {
            messageView.text = message
            lastVisibleTime = SystemClock.uptimeMillis()
        }
        // alpha below 1 catches a fade-out that was cancelled above, so the pill fades back in
        // from its current alpha.
        if (visibility != View.VISIBLE || alpha < 1f) {
            lastVisibleTime = SystemClock.uptimeMillis()
            if (visibility != View.VISIBLE) {
                alpha = 0f
                visibility = View.VISIBLE
            }
            animate().alpha(1f).setDuration(200).start()
        }
    }

    private fun scheduleHide() {
        // If the pill is not visible and no hide is queued, there is nothing to hide.
        if (visibility != View.VISIBLE && pendingHide == null) return
        // A hide is already queued, and its timing stays as it is.
        if (pendingHide != null) return

        val now = SystemClock.uptimeMillis()
        // Example: the text appeared at 5000 ms. A hide request at 5300 ms waits 500 ms and fades
        // at 5800 ms. A request at 6000 ms fades at once.
        val elapsed = now - lastVisibleTime
        if (elapsed >= hideDelayMs) {
            fadeOutAndHide()
        } else {
            val delay = hideDelayMs - elapsed
            val runnable = Runnable {
                pendingHide = null
                fadeOutAndHide()
            }
            pendingHide = runnable
            postDelayed(runnable, delay)
        }
    }

    private fun fadeOutAndHide() {
        // A view that is already hidden gets no second fade.
        if (visibility != View.VISIBLE) return
        animate()
            .alpha(0f)
            .setDuration(150)
            .withEndAction { visibility = View.GONE }
            .start()
    }
}
