/*
 * Row of four equal-width pill segments that fill from left to right. Setting progress maps a
 * fraction to a number of filled segments. completedSections clamps that number to 0..4, compares
 * it with the old count and animates only the segments in between. Newly filled segments blend
 * from progressBgColor to progressColor and pop up from 70% scale, while emptied ones switch back
 * at once. Changing either color repaints every segment immediately.
 */
package org.fensatra.sdk.internal

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout

/**
 * 4-segment progress bar with round pill shapes.
 * Each segment fills independently as progress crosses quarter thresholds.
 * No background track — segments are just separated items.
 */
internal class SegmentedProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var progressColor: Int = 0xFF68C905.toInt()
        set(value) { field = value; refreshColors() }

    var progressBgColor: Int = 0x26FFFFFF
        set(value) { field = value; refreshColors() }

    private val segments = mutableListOf<View>()
    var completedSections: Int = 0
        set(value) {
            // Values like -1 or 7 become 0 and 4, and an unchanged clamped value skips animation
            // entirely.
            val clamped = value.coerceIn(0, 4)
            if (field != clamped) {
                val old = field
                field = clamped
                animateSections(old, clamped)
            }
        }

    var progress: Float = 0f
        set(value) {
            field = value
            // The product is truncated, so each quarter must be fully reached: 0.49 gives 1.96 and
            // so 1 section, 0.5 gives 2, and 1.0 or more gives 4.
            completedSections = (value * 4).toInt().coerceIn(0, 4)
        }

    init {
        orientation = HORIZONTAL
        setPadding(DimenUtils.toPx(16, context), DimenUtils.toPx(12, context), DimenUtils.toPx(16, context), DimenUtils.toPx(12, context))
        buildSegments()
    }

    /** Resets the color of unfilled segments */
    fun resetToDefault() {
        // This goes through the setter, so every unfilled segment is repainted at once, while
        // filled segments keep progressColor.
        progressBgColor = 0x26000000 // black at 15% alpha
    }

    private fun buildSegments() {
        // Clearing first keeps the child views and the segments list matched one-to-one at exactly
        // four entries.
        removeAllViews()
        segments.clear()

        val heightPx = DimenUtils.toPx(8, context)
        val gapPx = DimenUtils.toPx(12, context)

        for (i in 0 until 4) {
            val segment = View(context)
            val pill = GradientDrawable().apply {
                setColor(progressBgColor)
                // Using half the 8dp height as the corner radius gives fully rounded ends.
                cornerRadius = heightPx / 2f
            }
            segment.background = pill

            val lp = LayoutParams(0, heightPx).apply {
                weight = 1f
                // Only the first three segments get an end margin, so the 12dp gaps fall between
                // segments and none after the last.
                if (i < 3) marginEnd = gapPx
            }
            addView(segment, lp)
            segments.add(segment)
        }
    }

    private fun refreshColors() {
        for (i in segments.indices) {
            // With completedSections at 2, indices 0 and 1 take progressColor and indices 2 and 3
            // take progressBgColor.
            val color = if (i < completedSections) progressColor else progressBgColor
            (segments[i].background as? GradientDrawable)?.setColor(color)
        }
    }

    /**
     * Going from 1 to 3 animates segments 1 and 2 in. Going from 3 to 1 resets those same two to
     * the background color without animation.
     */
    private fun animateSections(from: Int, to: Int) {
        for (i in segments.indices) {
            val wasFilled = i < from
            val isFilled = i < to

            if (isFilled && !wasFilled) {
                val segment = segments[i]
                val pill = segment.background as? GradientDrawable ?: continue
                val colorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), progressBgColor, progressColor).apply {
                    duration = 350
                    addUpdateListener { animator -> updateSegmentColor(pill, animator) }
                }
                colorAnimator.start()
                // Starting at 70% scale with overshoot tension 2 makes the segment grow slightly
                // past full size before it settles at 1.
                segment.scaleX = 0.7f
                segment.scaleY = 0.7f
                segment.animate().scaleX(1f).scaleY(1f).setDuration(350)
                    .setInterpolator(OvershootInterpolator(2f)).start()
            } else if (!isFilled && wasFilled) {
                (segments[i].background as? GradientDrawable)?.setColor(progressBgColor)
            }
        }
    }

    companion object {
        /**
         * The animated value is cast to Int because ArgbEvaluator produces packed ARGB color ints.
         */
        private fun updateSegmentColor(pill: GradientDrawable, animator: ValueAnimator) {
            pill.setColor(animator.animatedValue as Int)
        }
    }
}
