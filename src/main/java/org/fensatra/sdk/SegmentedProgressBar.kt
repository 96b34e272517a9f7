/*
 * Draws progress as a row of four equal-width rounded pills that fill from left to right. Setting
 * progress turns a fraction into a whole section count, and the completedSections setter passes
 * the old and new counts to animateSections. Newly filled pills fade in colour and scale up, while
 * newly emptied pills stop any running fade and snap back to the track colour. The colour setters
 * repaint every pill at once through refreshColors, which reads the segments list that
 * buildSegments fills during init.
 */
package org.fensatra.sdk

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import org.fensatra.sdk.internal.DisplayUtils

/**
 * Segmented progress bar with 4 capsule pills.
 *
 * Use `progress` as a [0..1] fraction or `completedSections` as a 0..4 integer.
 * Newly completed segments fade to the progress colour and pop in with an
 * overshoot scale animation.
 */
class SegmentedProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Pills in left-to-right order; a pill counts as filled when its index is below
     * completedSections.
     */
    private val segments = mutableListOf<View>()

    var progressColor: Int = 0xFF68C905.toInt()
        set(value) { field = value; refreshColors() }

    var progressBgColor: Int = 0x26FFFFFF
        set(value) { field = value; refreshColors() }

    var completedSections: Int = 0
        set(value) {
            // Clamping comes before the change check, so setting 7 and then 9 gives one animation,
            // because both become 4.
            val clamped = value.coerceIn(0, 4)
            val oldValue = field
            if (oldValue != clamped) {
                field = clamped
                animateSections(oldValue, clamped)
            }
        }

    var progress: Float = 0f
        set(value) {
            field = value
            // Truncates rather than rounds: 0.74f times 4 is 2.96, which gives 2 pills, so a pill
            // fills only once its whole quarter is reached.
            completedSections = (value * 4).toInt().coerceIn(0, 4)
        }

    init {
        orientation = HORIZONTAL
        setPadding(
            DisplayUtils.dpToPx(16, context),
            DisplayUtils.dpToPx(12, context),
            DisplayUtils.dpToPx(16, context),
            DisplayUtils.dpToPx(12, context),
        )
        buildSegments()
    }

    fun dimTrack() {
        progressBgColor = 0x26000000
    }

    fun buildSegments() {
        // Clearing both the views and the list lets this run again without doubling the pills, and
        // every new pill starts in the track colour.
        removeAllViews()
        segments.clear()

        val heightPx = DisplayUtils.dpToPx(8, context)
        val gapPx = DisplayUtils.dpToPx(12, context)
        // Half the height makes the ends fully round: an 8dp height gives a 4dp radius.
        val radius = heightPx.toFloat() / 2f

        repeat(4) { index ->
            val pill = View(context).apply {
                background = GradientDrawable().apply {
                    setColor(progressBgColor)
                    cornerRadius = radius
                }
            }

            val lp = LayoutParams(0, heightPx, 1f).apply {
                // Only the first three pills get a trailing gap, so the last one sits against the
                // end padding; zero width with weight 1 splits the rest of the width equally.
                if (index < 3) marginEnd = gapPx
            }
            addView(pill, lp)
            segments.add(pill)
        }
    }

    fun refreshColors() {
        segments.forEachIndexed { index, pill ->
            val color = if (index < completedSections) progressColor else progressBgColor
            (pill.background as? GradientDrawable)?.setColor(color)
        }
    }

    fun animateSections(oldValue: Int, newValue: Int) {
        segments.forEachIndexed { index, pill ->
            val isNowFilled = index < newValue
            val wasFilled = index < oldValue

            if (isNowFilled && !wasFilled) {
                // Skips only this pill if its background is not a GradientDrawable; the loop goes
                // on to the next one.
                val drawable = pill.background as? GradientDrawable ?: return@forEachIndexed
                ValueAnimator.ofObject(
                    ArgbEvaluator(),
                    progressBgColor,
                    progressColor,
                ).apply {
                    duration = 350
                    addUpdateListener { anim -> drawable.setColor(anim.animatedValue as Int) }
                    // Kept on the pill, so an unfill can stop it.
                    pill.tag = this
                }.start()

                // Starts at 70% size, and the overshoot interpolator goes past full size before it
                // settles at 1, which gives the pop.
                pill.scaleX = 0.7f
                pill.scaleY = 0.7f
                pill.animate()
                    .scaleX(1f).scaleY(1f)
                    .setDuration(350)
                    .setInterpolator(OvershootInterpolator(2f))
                    .start()
            } else if (!isNowFilled && wasFilled) {
                (pill.tag as? ValueAnimator)?.cancel()
                (pill.background as? GradientDrawable)?.setColor(progressBgColor)
            }
        }
    }
}
