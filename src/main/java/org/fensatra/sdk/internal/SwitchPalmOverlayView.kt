/*
 * Full-screen themed overlay that confirms the first hand's scan and prompts for the other hand.
 * setShowSwitchLeftAnimation(true) shows it, runs the check animation and schedules hideRunnable.
 * setShowSwitchLeftAnimation(false) cancels that runnable and hides the overlay without notifying
 * anyone. hideOverlay is reached from the timer or the button; it also resets the check and
 * reports false to visibilityListener. While visible, the overlay consumes every touch, so the
 * screen beneath cannot be used.
 */
package org.fensatra.sdk.internal

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Full-screen overlay shown during the switch-palm transition.
 * Hides itself after [hideDelayMillis].
 */
class SwitchPalmOverlayView(
    context: Context,
    themeMode: String
) : FrameLayout(context) {

    /**
     * Any value other than "light" or "dark" falls back to AuthThemes.getSystemTheme.
     */
    private val theme: AuthTheme = when (themeMode) {
        "light" -> AuthThemes.lightTheme
        "dark" -> AuthThemes.darkTheme
        else -> AuthThemes.getSystemTheme(context)
    }

    /**
     * Assigned by buildLayout from init, so it is set before any public method can run.
     */
    private lateinit var checkView: AnimatedCheckView
    private val hideDelayMillis = 3000L

    private val hideRunnable = Runnable { hideOverlay() }

    /**
     * This only ever receives false, from hideOverlay. Showing the overlay, or hiding it through
     * setShowSwitchLeftAnimation(false), does not notify it.
     */
    var visibilityListener: ((Boolean) -> Unit)? = null

    init {
        buildLayout()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true while visible swallows every touch, so views beneath never see them.
        return visibility == VISIBLE
    }

    fun setShowSwitchLeftAnimation(show: Boolean) {
        if (show) {
            setBackgroundColor(theme.backgroundColor)
            visibility = VISIBLE
            bringToFront()

            checkView.animateTo(CheckAnimationType.SHOW)

            // Removing the runnable first means each repeated show restarts the 3000 ms countdown
            // instead of stacking several hides.
            removeCallbacks(hideRunnable)
            postDelayed(hideRunnable, hideDelayMillis)
        } else {
            removeCallbacks(hideRunnable)
            checkView.reset()
            visibility = GONE
        }
    }

    override fun onDetachedFromWindow() {
        // Cancels a pending hide so it cannot fire after the view leaves the window.
        removeCallbacks(hideRunnable)
        super.onDetachedFromWindow()
    }

    fun setOnVisibilityChanged(callback: (Boolean) -> Unit) {
        visibilityListener = callback
    }

    private fun hideOverlay() {
        // Needed when hiding through the button, so the still-pending timer does not hide again
        // and notify the listener a second time.
        removeCallbacks(hideRunnable)
        checkView.reset()
        visibility = GONE
        visibilityListener?.invoke(false)
    }

    private fun buildLayout() {
        setBackgroundColor(theme.backgroundColor)
        visibility = GONE
        isClickable = true
        isFocusable = true

        val centerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // Sizes and margins are given in dp and converted to pixels for the current display.
        val checkSize = DisplayUtils.dpToPx(84, context)
        checkView = AnimatedCheckView(context).apply {
            layoutParams = LinearLayout.LayoutParams(checkSize, checkSize)
        }
        centerLayout.addView(checkView)

        val titleText = TextView(context).apply {
            // Each text is looked up by key, with the English string passed as the default.
            text = LanguageUtils.getLocalizedString(context, "very_switch_palm_scan_complete", "First hand complete")
            textSize = 24f
            typeface = TypefaceProvider.bold(context)
            setTextColor(theme.titleColor)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = DisplayUtils.dpToPx(48, context) }
        }
        centerLayout.addView(titleText)

        val subtitleText = TextView(context).apply {
            text = LanguageUtils.getLocalizedString(context, "very_switch_palm_proceed_to_switch_hand", "Now scan your other hand.")
            textSize = 16f
            typeface = TypefaceProvider.regular(context)
            setTextColor(theme.mutedColor)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = DisplayUtils.dpToPx(8, context) }
        }
        centerLayout.addView(subtitleText)

        addView(
            centerLayout,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.CENTER }
        )

        val actionButton = Button(context).apply {
            text = LanguageUtils.getLocalizedString(context, "very_switch_palm_scan_other_hand", "Scan other hand")
            isAllCaps = false
            textSize = 15f
            typeface = TypefaceProvider.bold(context)
            setTextColor(theme.continueButtonTextColor)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(theme.continueButtonBackgroundColor)
                cornerRadius = DisplayUtils.dpToPxFloat(12f, context)
            }
            elevation = 0f
            stateListAnimator = null
            // The button hides the overlay early in the same way the timer does, including the
            // listener call.
            setOnClickAction {
                hideOverlay()
            }
        }

        addView(
            actionButton,
            LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(52, context))
                .apply {
                    // The button is pinned to the bottom with 16 dp side margins and sits 48 dp
                    // above the edge, over the centered content.
                    gravity = Gravity.BOTTOM
                    leftMargin = DisplayUtils.dpToPx(16, context)
                    rightMargin = DisplayUtils.dpToPx(16, context)
                    bottomMargin = DisplayUtils.dpToPx(48, context)
                }
        )
    }
}
