/*
 * Stateless helpers for density-aware sizing and bitmap drawables. Pixel conversion multiplies by
 * the display density, the chevron is stroked onto a 24dp square bitmap, and SVG assets are
 * rendered into 56dp square bitmaps.
 */
package org.fensatra.sdk.internal

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import com.caverock.androidsvg.SVG

internal object DisplayUtils {

    // No-op.
    fun checkActivity(activity: Activity) {
    }

    /** Converts density-independent pixels to physical pixels for the current display. */
    fun dpToPx(dp: Int, context: Context): Int =
        (dp * context.resources.displayMetrics.density).toInt()

    /** Converts density-independent pixels to physical pixels without rounding. */
    fun dpToPx(dp: Float, context: Context): Float =
        dp * context.resources.displayMetrics.density

    /** Single-stroke left-pointing chevron drawable in the given color. */
    fun createLeftChevronDrawable(color: Int, context: Context): BitmapDrawable {
        val density = context.resources.displayMetrics.density
        // For example, density 2.75 gives (24 * 2.75).toInt() = 66 px, truncated rather than
        // rounded.
        val sizePx = (24 * density).toInt()
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            // Stroke width scales with density, so the line stays 2dp thick on every screen.
            strokeWidth = 2f * density
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val path = Path().apply {
            // Points are fractions of the side: the open ends sit 62% across at 20% and 80% down,
            // and the tip sits 33% across at mid-height.
            moveTo(sizePx * 0.62f, sizePx * 0.20f)
            lineTo(sizePx * 0.33f, sizePx * 0.50f)
            lineTo(sizePx * 0.62f, sizePx * 0.80f)
        }
        canvas.drawPath(path, paint)
        return BitmapDrawable(context.resources, bmp)
    }

    fun loadSvgDrawable(context: Context, name: String): BitmapDrawable? {
        val density = context.resources.displayMetrics.density
        val sizePx = (56 * density).toInt()
        return try {
            // Reads assets/<name>.svg, and use closes the stream once it has been parsed.
            val svg = context.assets.open("$name.svg").use { SVG.getFromInputStream(it) }

            val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            // Setting the document size to the bitmap size renders the SVG at the bitmap's full
            // dimensions.
            svg.documentWidth = sizePx.toFloat()
            svg.documentHeight = sizePx.toFloat()
            svg.renderToCanvas(Canvas(bmp))

            BitmapDrawable(context.resources, bmp)
        } catch (e: Exception) {
            Logger.exception("VerySDK", "Failed to load SVG asset: $name", e)
            null
        }
    }
}
