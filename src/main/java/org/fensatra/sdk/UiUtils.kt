/*
 * Converts density-independent sizes to pixels and renders a named SVG asset into a bitmap
 * drawable that is always 56dp square. loadSvgAsset returns null and logs if the asset cannot be
 * opened, parsed or rendered.
 */
package org.fensatra.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import com.caverock.androidsvg.SVG

fun dpToPx(dp: Int, context: Context): Int =
    (dp * context.resources.displayMetrics.density).toInt()

fun dpToPxF(dp: Float, context: Context): Float =
    dp * context.resources.displayMetrics.density

fun Context.loadSvgAsset(name: String): BitmapDrawable? {
    val px = (56 * resources.displayMetrics.density).toInt()
    return try {
        val stream = assets.open("$name.svg")
        val svg = SVG.getFromInputStream(stream)
        stream.close()
        val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        // The document size is set to the bitmap size so the image is scaled to fill the whole
        // square.
        svg.documentWidth = px.toFloat()
        svg.documentHeight = px.toFloat()
        svg.renderToCanvas(Canvas(bitmap))
        BitmapDrawable(resources, bitmap)
    } catch (e: Exception) {
        Logger.logErrorWithThrowable("VerySDK", "Failed to load SVG asset: $name", e)
        null
    }
}
