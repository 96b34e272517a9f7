/*
 * Shows a bottom-centered pill with hand-positioning guidance chosen from numeric status codes.
 * scheduleStatus throttles updates to one per 300 ms and coalesces bursts to the newest payload
 * before applyStatus picks a message. In default mode the pill fades in for a known message and
 * fades out once it has been on screen for 800 ms. In persistent mode it stays visible with base
 * text, and a message overrides that text for at least 1500 ms. suspendDisplay and resumeDisplay
 * gate all of this, and every delayed step runs as a Runnable posted on this view.
 */
package org.fensatra.sdk.internal

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/** Reusable status pill view. */
class StatusPillView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val statusText: TextView
    private val pillContainer: FrameLayout

    /**
     * Each entry pairs a resource key with default text, and both are handed to
     * ResourceStrings.localize. Codes with no entry, such as 14 to 19, give null, which
     * applyStatus treats as no message.
     */
    private val messages = mapOf(
        0 to StatusMessage("very_status_keep_still", "Hold still"),
        1 to StatusMessage("very_status_move_hand_left", "Move your hand left"),
        2 to StatusMessage("very_status_move_hand_right", "Move your hand right"),
        3 to StatusMessage("very_status_move_hand_up", "Move your hand up"),
        4 to StatusMessage("very_status_move_hand_down", "Move your hand down"),
        5 to StatusMessage("very_status_move_hand_closer", "Bring your hand closer"),
        6 to StatusMessage("very_status_move_hand_farther", "Move your hand back a bit"),
        7 to StatusMessage("very_status_rotate_hand_upward", "Tilt your hand toward you"),
        8 to StatusMessage("very_status_rotate_hand_parallel", "Keep your hand flat"),
        9 to StatusMessage("very_status_flip_hand_over", "Place palm in front of camera"),
        10 to StatusMessage("very_status_spread_fingers", "Open your hand wide"),
        11 to StatusMessage("very_status_straighten_fingers", "Straighten your fingers"),
        12 to StatusMessage("very_status_spread_thumb", "Move your thumb out to the side"),
        13 to StatusMessage("very_status_straighten_thumb", "Straighten your thumb"),
        20 to StatusMessage("very_status_brighten_hand", "Find a brighter spot"),
        21 to StatusMessage("very_status_darken_hand", "Try moving out of direct light"),
        22 to StatusMessage("very_status_focus_hand", "Hold still for a moment"),
        23 to StatusMessage("very_status_keep_still", "Hold still")
    )

    // Debounce/hold timings
    private val showDelayMs = 300L
    private val hideDelayMs = 800L

    // State
    private var suspended = false
    /**
     * Set when the text changes or the pill becomes visible, and scheduleHide measures its 800 ms
     * hold from here.
     */
    private var lastVisibleAt = 0L
    /**
     * Both timestamps use SystemClock.uptimeMillis, the same clock postDelayed uses, so the
     * computed delays line up.
     */
    private var lastShownAt = 0L
    private var pendingShow: Runnable? = null
    private var pendingHide: Runnable? = null
    /**
     * Only the newest payload is kept, so a delayed show applies whatever arrived last.
     */
    private var pendingPayload: Triple<Int, Int, LongArray?>? = null

    /**
     * The pill sits at the bottom center of this full-size layout with a 24 dp margin, and the
     * whole view starts GONE.
     */
    init {
        pillContainer = FrameLayout(context).apply {
            val bg = GradientDrawable().apply { setColor(0xCC000000.toInt()); cornerRadius = DimenUtils.dp(20f, context) }
            background = bg
            setPadding(DimenUtils.dp(20, context), DimenUtils.dp(10, context), DimenUtils.dp(20, context), DimenUtils.dp(10, context))
        }
        statusText = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 15f
            typeface = FontLoader.getSemiBoldTypeface(context)
            gravity = Gravity.CENTER
        }
        pillContainer.addView(statusText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; bottomMargin = DimenUtils.dp(24, context) }
        addView(pillContainer, lp)
        visibility = GONE
    }

    fun setExtraPillBottomMargin(extraDp: Int) {
        val lp = pillContainer.layoutParams as? LayoutParams ?: return
        // The margin is recomputed from the 24 dp base each time, so repeated calls replace it
        // rather than add to it.
        lp.bottomMargin = DimenUtils.dp(24, context) + extraDp
        pillContainer.layoutParams = lp
    }

    /**
     * Example: the last payload was applied at 1000 ms and a call comes at 1100, so dt is 100 and
     * a show is posted for 200 ms. Calls at 1150 and 1250 only replace the payload, and at 1300
     * the 1250 payload is applied.
     */
    fun scheduleStatus(code: Int, progress: Int, colors: LongArray?) {
        if (suspended) return
        pendingPayload = Triple(code, progress, colors)
        val now = SystemClock.uptimeMillis()
        val dt = now - lastShownAt
        if (dt >= showDelayMs) {
            pendingPayload?.let { (c, p, cs) ->
                lastShownAt = SystemClock.uptimeMillis()
                applyStatus(c, p, cs)
            }
        } else if (pendingShow == null) {
            pendingShow = Runnable {
                pendingShow = null
                // The payload is read when the Runnable runs, not when it is posted, which is what
                // coalesces a burst into one update.
                pendingPayload?.let { (c, p, cs) ->
                    lastShownAt = SystemClock.uptimeMillis()
                    applyStatus(c, p, cs)
                }
            }
            postDelayed(pendingShow!!, showDelayMs - dt)
        }
    }

    fun suspendDisplay() {
        // Prevent any future status display; cancel pending work and fade out
        suspended = true
        pendingShow?.let { removeCallbacks(it) }; pendingShow = null
        pendingHide?.let { removeCallbacks(it) }; pendingHide = null
        pendingTransientClear?.let { removeCallbacks(it) }; pendingTransientClear = null
        pendingPayload = null
        if (visibility == View.VISIBLE) {
            animate().cancel()
            animate().alpha(0f).setDuration(150).withEndAction { visibility = GONE }.start()
        }
    }

    /**
     * Zeroing lastShownAt makes the next scheduleStatus apply at once. The pill is hidden
     * immediately at alpha 0, so the next show fades in from transparent.
     */
    fun resumeDisplay() {
        // Allow future status display and reset state so the first status can show promptly
        suspended = false
        pendingShow?.let { removeCallbacks(it) }; pendingShow = null
        pendingHide?.let { removeCallbacks(it) }; pendingHide = null
        pendingTransientClear?.let { removeCallbacks(it) }; pendingTransientClear = null
        transientText = null
        transientShownAt = 0L
        pendingPayload = null
        lastShownAt = 0L
        lastVisibleAt = 0L
        animate().cancel(); visibility = GONE; alpha = 0f
    }

    // Keep pill visible and showing the base text.
    // While transient text is active, keep showing it until the timeout elapses.
    private var persistent = false
    private var baseText = ""

    fun getPersistent(): Boolean = persistent

    /**
     * Turning this on shows the pill fully opaque at once, even while suspended. Turning it off
     * only changes the flag, and the pill stays until a later status with no message schedules a
     * hide.
     */
    fun setPersistent(value: Boolean) {
        persistent = value
        if (value) {
            animate().cancel()
            alpha = 1f
            visibility = VISIBLE
            if ((statusText.text ?: "").isEmpty()) statusText.text = baseText
        }
    }

    fun setBaseText(text: String) {
        // While suspended or in default mode only the stored value changes, and a later persistent
        // update shows it.
        baseText = text
        // Update displayed text unless we're currently showing transient text
        if (persistent && !suspended && transientText == null) {
            statusText.text = text
        }
    }

    // Track the last transient message we surfaced to avoid spamming repeats
    private var transientText: String? = null
    private val transientTimeoutMs = 1500L
    /**
     * This is reset only when the message text changes, so repeating the same message does not
     * extend its time.
     */
    private var transientShownAt = 0L
    private var pendingTransientClear: Runnable? = null

    private fun applyStatus(code: Int, progress: Int, colors: LongArray?) {
        // Resolve transient status message (only for positive codes without progress or colors)
        val entry = if (progress <= 0 && colors == null && code > 0) messages[code] else null

        if (persistent) {
            // Ensure visibility
            if (!(visibility == VISIBLE && alpha >= 1f)) {
                animate().cancel()
                alpha = 1f
                visibility = VISIBLE
            }

            val localized = entry?.let { ResourceStrings.localize(context, it.key, it.text) }
            
            if (localized != null) {
                // Clear any pending clear timer
                pendingTransientClear?.let { removeCallbacks(it) }; pendingTransientClear = null
                // Only reset the timer if the transient message actually changed
                if (transientText != localized) {
                    statusText.text = localized
                    transientShownAt = SystemClock.uptimeMillis()
                }
                transientText = localized
            } else if (transientText != null) {
                // Keep transient until timeout elapses, then clear and restore base
                if (pendingTransientClear != null) return
                // Example: a message first shown at 0 ms and a no-message status at 600 ms give a
                // remaining time of 900, so base text returns at 1500 ms. Once a restore is
                // posted, later no-message statuses return early.
                val remaining = transientTimeoutMs - (SystemClock.uptimeMillis() - transientShownAt)
                if (remaining <= 0) {
                    transientText = null
                    if (statusText.text?.toString() != baseText) statusText.text = baseText
                } else {
                    pendingTransientClear = Runnable {
                        pendingTransientClear = null
                        transientText = null
                        if (statusText.text?.toString() != baseText) statusText.text = baseText
                    }
                    postDelayed(pendingTransientClear!!, remaining)
                }
            } else {
                // No transient; ensure base text shown
                if (statusText.text?.toString() != baseText) statusText.text = baseText
            }
            return
        }

        // Non-persistent default behavior
        if (progress <= 0 && colors == null) {
            if (entry != null) {
                val localized = ResourceStrings.localize(context, entry.key, entry.text)
                pendingHide?.let { removeCallbacks(it) }; pendingHide = null
                // Cancelling a running fade-out also drops its end action, so it cannot set GONE
                // after the new text appears.
                animate().cancel()
                if (statusText.text?.toString() != localized) { statusText.text = localized; lastVisibleAt = SystemClock.uptimeMillis() }
                // A GONE pill starts from alpha 0, while a pill caught mid-fade keeps its current
                // alpha, and both animate to 1 over 200 ms.
                if (!(visibility == VISIBLE && alpha >= 1f)) { lastVisibleAt = SystemClock.uptimeMillis(); if (visibility != VISIBLE) { alpha = 0f; visibility = VISIBLE }; animate().alpha(1f).setDuration(200).start() }
            } else {
                scheduleHide()
            }
        } else {
            // Progress or color data never shows a message in default mode and only leads to a
            // hide.
            scheduleHide()
        }
    }

    private fun scheduleHide() {
        // A hide that is already posted is not scheduled again.
        if (pendingHide != null) return
        if (visibility != VISIBLE) return
        val elapsed = SystemClock.uptimeMillis() - lastVisibleAt
        // Example: text changed at 0 ms and a hide requested at 500 ms post a fade for 300 ms
        // later. A request at 900 ms fades at once.
        if (elapsed >= hideDelayMs) {
            hideWithFade()
        } else {
            pendingHide = Runnable { pendingHide = null; hideWithFade() }
            postDelayed(pendingHide!!, hideDelayMs - elapsed)
        }
    }

    private fun hideWithFade() {
        if (visibility == VISIBLE) {
            animate().alpha(0f).setDuration(150).withEndAction { visibility = GONE }.start()
        }
    }

    companion object {
        /** Schedules a status update with no message code (-1, 0, null). */
        fun refreshDefault(view: StatusPillView) {
            // Code -1 never has a message, so in persistent mode this restores base text after the
            // timeout, and in default mode it hides the pill. Either way it is still throttled.
            view.scheduleStatus(-1, 0, null)
        }
    }
}
