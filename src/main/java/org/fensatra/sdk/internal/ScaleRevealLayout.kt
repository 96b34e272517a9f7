/*
 * Stacks a white full-size fill view over a transparent full-size background and reveals the fill
 * horizontally by scaling it from the left edge. Callers drive it only through setScaleFraction,
 * so 0 hides the fill and 0.5 covers the left half of the width.
 */
package org.fensatra.sdk.internal

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout

class ScaleRevealLayout(
    context: Context
) : FrameLayout(context) {

    /**
     * The fill view; its scaleX is the revealed fraction of the layout's width.
     */
    val scaleView = View(context)
    private val backgroundDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(Color.TRANSPARENT)
    }
    private val fillDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(Color.WHITE)
    }

    init {
        val background = View(context).apply {
            background = backgroundDrawable
        }
        scaleView.background = fillDrawable
        // The fill grows from the left edge and starts fully collapsed
        scaleView.pivotX = 0f
        scaleView.scaleX = 0f

        addView(background, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(scaleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        scaleView.pivotX = 0f
    }

    fun setScaleFraction(fraction: Float) {
        // Out-of-range input is clamped, so 1.4 fills the full width and -0.2 hides the fill.
        val clamped = fraction.coerceIn(0f, 1f)
        scaleView.scaleX = clamped
    }
}
