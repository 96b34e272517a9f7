/*
 * Full-screen overlay that announces the first hand is done and asks for the other hand, using a
 * checkmark animation, two texts and a bottom button. Its colors come from a light, dark or system
 * theme chosen once at construction. setShowSwitchLeftAnimation(true) shows it and schedules an
 * automatic hide after three seconds. The button, the timer and the false branch each cancel the
 * pending hide and reset the checkmark. Only the button and timer paths report the hide through
 * the visibility callback.
 */
package org.fensatra.sdk

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.error.InterTypefaces
import org.fensatra.sdk.internal.AuthTheme
import org.fensatra.sdk.internal.AuthThemes
import org.fensatra.sdk.internal.DisplayUtils.dpToPx
import org.fensatra.sdk.internal.LanguageUtils
import org.fensatra.sdk.internal.setDebouncedClickListener

class SwitchHandOverlay(
    context: Context,
    themeMode: String
) : FrameLayout(context) {

    /**
     * Only ever invoked with false, from hideOnTap; showing the overlay does not call it.
     */
    private var onVisibilityChanged: ((Boolean) -> Unit)? = null
    private lateinit var checkmarkView: CheckmarkProgressView
    /**
     * Any themeMode other than "light" or "dark" falls back to the system theme.
     */
    private val palette: AuthTheme = when (themeMode) {
        "light" -> AuthThemes.lightTheme
        "dark" -> AuthThemes.darkTheme
        else -> AuthThemes.getSystemTheme(context)
    }
    /**
     * Kept in a field so removeCallbacks can match the same instance that postDelayed queued.
     */
    private val hideRunnable = Runnable { hideOnTap() }
    private val hideDelayMillis = 3000L

    init {
        buildLayout()
    }

    fun setOnVisibilityChanged(callback: (Boolean) -> Unit) {
        onVisibilityChanged = callback
    }

    fun setShowSwitchLeftAnimation(show: Boolean) {
        if (show) {
            setBackgroundColor(palette.backgroundColor)
            visibility = View.VISIBLE
            // Raised above its siblings in the parent so they do not draw over the overlay.
            bringToFront()
            checkmarkView.playCheckAnimation(onFinished = {})
            // Cancelling first means a repeated show restarts the 3000 ms timer instead of queuing
            // a second hide.
            removeCallbacks(hideRunnable)
            postDelayed(hideRunnable, hideDelayMillis)
        } else {
            // Hiding through this branch does not call onVisibilityChanged, unlike hideOnTap.
            removeCallbacks(hideRunnable)
            checkmarkView.reset()
            visibility = View.GONE
        }
    }

    override fun onDetachedFromWindow() {
        // Stops a queued hide from running, and from invoking the callback, after the view leaves
        // the window.
        removeCallbacks(hideRunnable)
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consumes touches while visible so they do not pass through to views underneath.
        return visibility == View.VISIBLE
    }

    private fun hideOnTap() {
        // Also cancels the timer when reached through the button, so no second hide or callback
        // follows later.
        removeCallbacks(hideRunnable)
        checkmarkView.reset()
        visibility = View.GONE
        onVisibilityChanged?.invoke(false)
    }

    private fun buildLayout() {
        setBackgroundColor(palette.backgroundColor)
        visibility = View.GONE
        // Together with onTouchEvent, this makes the overlay take taps on empty areas instead of
        // letting them fall through.
        isClickable = true
        isFocusable = true

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // The checkmark is an 84dp square, converted once to pixels for both sides.
        val indicatorSize = dpToPx(84, context)
        val loader = CheckmarkProgressView(context).apply {
            layoutParams = LinearLayout.LayoutParams(indicatorSize, indicatorSize)
        }
        // Assigned during init, so checkmarkView is set before any public method can run.
        checkmarkView = loader
        container.addView(loader)

        container.addView(
            TextView(context).apply {
                text = LanguageUtils.getLocalizedString(
                    context,
                    "switch_palm_scan_complete",
                    "First hand complete"
                )
                textSize = 24f
                typeface = InterTypefaces.getSemiBold(context)
                setTextColor(palette.titleColor)
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(48, context)
            }
        )
        container.addView(
            TextView(context).apply {
                text = LanguageUtils.getLocalizedString(
                    context,
                    "switch_palm_proceed_to_switch_hand",
                    "Now scan your other hand."
                )
                textSize = 16f
                typeface = InterTypefaces.getRegular(context)
                setTextColor(palette.mutedColor)
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(8, context)
            }
        )

        addView(
            container,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )

        val ctaButton = Button(context).apply {
            text = LanguageUtils.getLocalizedString(
                context,
                "switch_palm_scan_other_hand",
                "Scan other hand"
            )
            isAllCaps = false
            textSize = 15f
            typeface = InterTypefaces.getSemiBold(context)
            setTextColor(palette.continueButtonTextColor)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(palette.continueButtonBackgroundColor)
                cornerRadius = dpToPx(12f, context)
            }
            elevation = 0f
            stateListAnimator = null
        }
        // Tapping the button hides the overlay at once, ahead of the timer, through the same path
        // the timer uses.
        ctaButton.setDebouncedClickListener { hideOnTap() }
        addView(
            ctaButton,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                dpToPx(52, context),
                Gravity.BOTTOM
            ).apply {
                leftMargin = dpToPx(16, context)
                rightMargin = dpToPx(16, context)
                bottomMargin = dpToPx(48, context)
            }
        )
    }
}
