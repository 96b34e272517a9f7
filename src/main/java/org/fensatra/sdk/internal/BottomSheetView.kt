/*
 * Builds and runs a modal bottom sheet entirely in code. applyConfig picks a theme from the mode
 * string and copies its colors into fields. buildLayout then recreates a full-size dimmed overlay
 * and a bottom-anchored vertical card holding a handle bar, an optional icon, a title, body text,
 * a main button and an optional second button. attachTo adds the view to a parent and, after
 * layout, slides the card up while the overlay fades in. Dragging the card either snaps it back or
 * calls dismiss, which a tap on the overlay also calls. applyConfig must run before attachTo or
 * dismiss, because the child views are lateinit fields that only buildLayout sets.
 */
package org.fensatra.sdk.internal

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

/**
 * Bottom sheet built fully in code (no XML) over a dimmed overlay, with a 16dp margin
 * on the left, right and bottom and drag-to-dismiss support.
 *
 * The support button is shown only when [BottomSheetConfig.supportButtonTitle] is set.
 */
internal class BottomSheetView(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Code-only constructor that passes no attributes and a default style of 0.
     */
    constructor(context: Context) : this(context, null, 0)

    /**
     * Public callbacks for the host to set; nothing in this class reads them directly.
     */
    var onAction: ((DialogDismissReason) -> Unit)? = null
    var onSupport: (() -> Unit)? = null

    private lateinit var backgroundOverlay: View
    private lateinit var sheetContainer: LinearLayout
    private lateinit var handleBar: View
    /**
     * Set only when the config carries an icon, so reading it in any other case throws.
     */
    private lateinit var iconImageView: AppCompatImageView
    private lateinit var titleTextView: TextView
    private lateinit var textTextView: TextView
    private lateinit var actionButton: TextView

    /**
     * applyConfig overwrites these defaults before buildLayout, their only reader, runs.
     */
    private var containerColor = Color.BLACK
    private var titleColor = Color.WHITE
    private var bodyColor = 0x99FFFFFF.toInt()
    private var handleColor = 0x4DFFFFFF
    private var actionColor = Color.WHITE
    private var actionTextColor = Color.BLACK
    private var secondaryTextColor = Color.WHITE
    private var iconTint = Color.WHITE

    /**
     * Drag state: the card's translation and the finger's raw screen Y at ACTION_DOWN, whether the
     * downward threshold has been passed, and a tracker that lives only from down to up or cancel.
     */
    private var startTranslationY = 0f
    private var touchStartY = 0f
    private var dragging = false
    private var velocityTracker: VelocityTracker? = null

    fun applyConfig(config: BottomSheetConfig, themeMode: String) {
        // Any mode other than exactly "light" or "dark" follows the system theme.
        val theme = when (themeMode) {
            "light" -> AuthThemes.lightTheme
            "dark" -> AuthThemes.darkTheme
            else -> AuthThemes.getSystemTheme(context)
        }
        // A card color of 0 counts as unset, so the sheet falls back to the theme's background
        // color.
        containerColor = theme.cardBackgroundColor.takeIf { it != 0 } ?: theme.backgroundColor
        titleColor = theme.titleColor
        bodyColor = theme.mutedColor
        handleColor = theme.cardBorderColor
        actionColor = theme.continueButtonBackgroundColor
        actionTextColor = theme.continueButtonTextColor
        secondaryTextColor = theme.cancelButtonTextColor
        iconTint = theme.titleColor

        // Must come after the color fields are set, since buildLayout bakes them into drawables
        // and text colors.
        buildLayout(config)
    }

    fun attachTo(parent: FrameLayout) {
        (this.parent as? ViewGroup)?.removeView(this)
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        parent.addView(this)
        // Posted so the entrance runs after the next layout pass, when the card usually has its
        // real height.
        post { animateIn() }
    }

    fun dismiss() {
        // Starts from the card's current translation, including mid-drag, and moves it down by its
        // own height while the overlay fades from its current alpha, so the exit continues
        // smoothly from a partial drag.
        val h = sheetContainer.height.toFloat()
        val slideOut = ObjectAnimator.ofFloat(sheetContainer, "translationY", sheetContainer.translationY, h).apply {
            duration = 300L
        }
        val fadeOut = ObjectAnimator.ofFloat(backgroundOverlay, "alpha", backgroundOverlay.alpha, 0f).apply {
            duration = 300L
        }
        AnimatorSet().apply {
            playTogether(slideOut, fadeOut)
            addListener(DismissAnimatorListener(this@BottomSheetView))
            start()
        }
    }

    private fun buildLayout(config: BottomSheetConfig) {
        // Clears earlier children so a repeated applyConfig rebuilds the sheet instead of stacking
        // a second copy.
        removeAllViews()

        backgroundOverlay = View(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#26000000"))
            // Tapping the dimmed area outside the card dismisses the sheet.
            setOnClickListener { dismiss() }
        }
        addView(backgroundOverlay)

        val radius = DisplayUtils.dpToPx(40, context).toFloat()
        sheetContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable().apply {
                setColor(containerColor)
                cornerRadius = radius
            }
            setPadding(
                DisplayUtils.dpToPx(16, context),
                DisplayUtils.dpToPx(8, context),
                DisplayUtils.dpToPx(16, context),
                DisplayUtils.dpToPx(40, context)
            )
        }
        val margin16 = DisplayUtils.dpToPx(16, context)
        addView(
            sheetContainer,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                // The card wraps its content and is pinned to the bottom, with 16dp on the left,
                // right and bottom and no top margin.
                gravity = Gravity.BOTTOM
                setMargins(margin16, 0, margin16, margin16)
            }
        )

        handleBar = View(context).apply {
            background = GradientDrawable().apply {
                setColor(handleColor)
                cornerRadius = DisplayUtils.dpToPx(2f, context)
            }
        }
        sheetContainer.addView(
            handleBar,
            LinearLayout.LayoutParams(
                DisplayUtils.dpToPx(40, context),
                DisplayUtils.dpToPx(4, context)
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = DisplayUtils.dpToPx(8, context)
            }
        )

        // When both are given, the drawable wins over the resource id.
        val hasIcon = config.iconDrawable != null || config.iconResId != null
        if (hasIcon) {
            iconImageView = AppCompatImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                when {
                    config.iconDrawable != null -> setImageDrawable(config.iconDrawable)
                    config.iconResId != null -> setImageResource(config.iconResId)
                }
                if (!config.useOriginalIconColor) {
                    // SRC_IN keeps the icon's alpha shape but paints it in one color: the config's
                    // tint if given, otherwise the theme title color.
                    setColorFilter(config.iconTintColor ?: iconTint, PorterDuff.Mode.SRC_IN)
                }
            }
            sheetContainer.addView(
                iconImageView,
                LinearLayout.LayoutParams(
                    DisplayUtils.dpToPx(56, context),
                    DisplayUtils.dpToPx(56, context)
                ).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = DisplayUtils.dpToPx(32, context)
                }
            )
        }

        titleTextView = TextView(context).apply {
            text = config.title
            setTextColor(titleColor)
            textSize = 24f
            typeface = app.error.InterTypefaces.getSemiBold(context)
            gravity = Gravity.CENTER
        }
        sheetContainer.addView(
            titleTextView,
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                // The title sits 24dp below the icon, or 32dp below the handle bar when there is
                // no icon.
                topMargin = if (hasIcon) DisplayUtils.dpToPx(24, context) else DisplayUtils.dpToPx(32, context)
            }
        )

        textTextView = TextView(context).apply {
            text = config.text
            setTextColor(bodyColor)
            textSize = 16f
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.3f)
        }
        sheetContainer.addView(
            textTextView,
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = DisplayUtils.dpToPx(8, context)
            }
        )

        actionButton = TextView(context).apply {
            text = config.buttonTitle
            setTextColor(actionTextColor)
            textSize = 15f
            typeface = app.error.InterTypefaces.getSemiBold(context)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(actionColor)
                cornerRadius = DisplayUtils.dpToPx(12, context).toFloat()
            }
            setDebouncedClickListener(listener = ActionClickListener(this@BottomSheetView))
        }
        sheetContainer.addView(
            actionButton,
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(52, context)
            ).apply {
                topMargin = DisplayUtils.dpToPx(24, context)
            }
        )

        val supportTitle = config.supportButtonTitle
        // The second button is added only when a title is provided; null leaves the main button as
        // the last child.
        if (supportTitle != null) {
            val supportButton = TextView(context).apply {
                text = supportTitle
                setTextColor(secondaryTextColor)
                textSize = 15f
                typeface = app.error.InterTypefaces.getSemiBold(context)
                gravity = Gravity.CENTER
                setDebouncedClickListener(listener = SupportTapHandler(this@BottomSheetView))
            }
            sheetContainer.addView(
                supportButton,
                LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    DisplayUtils.dpToPx(52, context)
                ).apply {
                    topMargin = DisplayUtils.dpToPx(8, context)
                }
            )
        }

        // Installed on each newly built card, because the previous card was removed along with its
        // listener.
        installDragListener()
    }

    private fun installDragListener() {
        sheetContainer.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // Returning true claims the gesture so later move and up events reach this
                // listener; any tracker left from an unfinished gesture is recycled first.
                MotionEvent.ACTION_DOWN -> {
                    touchStartY = event.rawY
                    startTranslationY = sheetContainer.translationY
                    dragging = false
                    velocityTracker?.recycle()
                    velocityTracker = VelocityTracker.obtain()
                    velocityTracker?.addMovement(event)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    velocityTracker?.addMovement(event)
                    // rawY is in screen coordinates, so this distance is not thrown off as the
                    // card moves under the finger.
                    val dy = event.rawY - touchStartY
                    // Dragging starts only after moving down more than 10px.
                    if (dy > 10) dragging = true
                    if (dragging) {
                        // Clamped at 0 so dragging back up never lifts the card above its resting
                        // place; once past the threshold, dragging stays on even if the finger
                        // moves back up.
                        sheetContainer.translationY = (startTranslationY + dy).coerceAtLeast(0f)
                    }
                    dragging
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        velocityTracker?.apply {
                            addMovement(event)
                            // A unit of 1000 gives velocity in pixels per second, and a positive
                            // yVelocity means moving down.
                            computeCurrentVelocity(1000)
                        }
                        val vy = velocityTracker?.yVelocity ?: 0f
                        velocityTracker?.recycle()
                        velocityTracker = null
                        val height = sheetContainer.height.toFloat()
                        // Dismiss when dragged past 30% of the sheet or flung down fast enough.
                        val shouldDismiss = sheetContainer.translationY > height * 0.3f || vy > 800f
                        if (shouldDismiss) {
                            dismiss()
                        } else {
                            // Springs back to the resting position with a light overshoot.
                            ObjectAnimator.ofFloat(
                                sheetContainer, "translationY",
                                sheetContainer.translationY, 0f
                            ).apply {
                                duration = 300L
                                interpolator = OvershootInterpolator(0.5f)
                                start()
                            }
                        }
                        dragging = false
                        true
                    } else {
                        // A touch that never passed the threshold is left unconsumed on release,
                        // and its tracker is still recycled.
                        velocityTracker?.recycle()
                        velocityTracker = null
                        false
                    }
                }
                else -> false
            }
        }
    }

    private fun animateIn() {
        // If the card still has no height after layout, 800px is used as the starting offset so
        // the slide-up still has distance to cover.
        val h = sheetContainer.height.takeIf { it > 0 } ?: 800
        sheetContainer.translationY = h.toFloat()
        backgroundOverlay.alpha = 0f
        // Animates from the offset just set; the overlay fades in over the same 400ms.
        val sheetAnim = ObjectAnimator.ofFloat(sheetContainer, "translationY", sheetContainer.translationY, 0f).apply {
            duration = 400L
            interpolator = OvershootInterpolator(0.3f)
        }
        val fade = ObjectAnimator.ofFloat(backgroundOverlay, "alpha", 0f, 1f).apply {
            duration = 400L
        }
        AnimatorSet().apply {
            playTogether(sheetAnim, fade)
            start()
        }
    }
}
