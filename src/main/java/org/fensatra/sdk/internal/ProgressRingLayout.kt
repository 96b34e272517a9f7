package org.fensatra.sdk.internal

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout

internal class ProgressRingLayout(context: Context) : FrameLayout(context) {
    private val backgroundDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(Color.TRANSPARENT)
    }
    private val fillDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(Color.WHITE)
    }
    val progressView: View = View(context)

    init {
        // The fill view is added after the base view, so it draws on top.
        progressView.background = fillDrawable
        // Configure progress for horizontal fill (left to right) using scaleX
        progressView.pivotX = 0f
        progressView.scaleX = 0f
        val baseView = View(context)
        baseView.background = backgroundDrawable
        addView(baseView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(progressView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Ensure pivot stays at the left edge so scaleX fills to the right
        progressView.pivotX = 0f
    }

    /**
     * Update progress as a horizontal fill using scaleX; supports fractional values for smooth updates.
     */
    fun setProgress(progress: Float) {
        // Out-of-range input is clamped, e.g. 1.5 gives full and -0.2 gives empty.
        val p = progress.coerceIn(0f, 1f)
        progressView.scaleX = p
    }
}
