/*
 * Draws a horizontal progress bar: a transparent track with a white fill view on top, both
 * stretched to fill the frame. Progress is shown by scaling the fill horizontally from its left
 * edge rather than by resizing it, so setFillScale triggers no new layout. The fill starts at
 * scale 0, so the bar is empty until setFillScale is called.
 */
package org.fensatra.sdk

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout

class ScaleBarView(context: Context) : FrameLayout(context) {
    val fillView: View = View(context)
    val trackBackground = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(Color.TRANSPARENT)
    }
    val fillBackground = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(Color.WHITE)
    }

    init {
        val trackView = View(context).apply {
            background = trackBackground
        }
        fillView.background = fillBackground
        fillView.pivotX = 0f
        fillView.scaleX = 0f
        addView(trackView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(fillView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Reapplied after each layout so the fill keeps growing from the left edge, not the
        // center.
        fillView.pivotX = 0f
    }

    fun setFillScale(fraction: Float) {
        // Clamped, so 1.5 fills the bar fully and -0.2 hides the fill.
        fillView.scaleX = fraction.coerceIn(0f, 1f)
    }
}
