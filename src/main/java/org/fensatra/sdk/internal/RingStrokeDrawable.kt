/*
 * Paints a round-capped, antialiased 180-degree stroked arc of fixed radius, centered in the
 * drawable's bounds. The radius does not follow the bounds, and the stroke straddles it, so the
 * outer edge lies radius plus half the stroke from center.
 */
package org.fensatra.sdk.internal

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class RingStrokeDrawable(strokeWidth: Float, private val radius: Float, color: Int) :
        Drawable() {
    private val paint: Paint =
            Paint().apply {
                isAntiAlias = true
                style = Paint.Style.STROKE
                this.strokeWidth = strokeWidth
                this.color = color
                strokeCap = Paint.Cap.ROUND
            }

    private var color: Int = color

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // Ensure we have valid bounds before drawing
        if (bounds.width() <= 0 || bounds.height() <= 0) return
        // Draws nothing for empty bounds. From -90 degrees, the top, a 180-degree clockwise sweep
        // covers the right half and ends at the bottom.
        val centerX = bounds.exactCenterX()
        val centerY = bounds.exactCenterY()
        val oval =
                RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
        // Draw a half ring starting at the top (-90 deg) and sweeping 180 deg clockwise
        canvas.drawArc(oval, -90f, 180f, false, paint)
    }

    fun setColor(color: Int) {
        paint.color = color
        this.color = color
    }

    override fun setAlpha(alpha: Int) {
        // A later setColor overwrites this, because Paint.setColor also sets alpha from the color.
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // no-op
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
