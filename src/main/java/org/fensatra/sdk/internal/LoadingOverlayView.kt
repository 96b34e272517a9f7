/*
 * Builds a full-screen dimmed overlay that swallows touches. It centers a 104dp box holding a
 * spinning half-ring and a 28dp logo, with a message above it. The layout is built in the
 * constructor, so the lateinit views are ready once it returns. startRotation spins the ring until
 * stopRotation runs or the view leaves the window. The companion holds one shared overlay
 * reference that callers set and read.
 */
package org.fensatra.sdk.internal

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.caverock.androidsvg.SVG

internal class LoadingOverlayView : FrameLayout {
    
    /**
     * All three are assigned by buildLayout during construction and are internal, so code in this
     * module can restyle them after creation.
     */
    internal lateinit var messageView: TextView
    internal lateinit var iconImageView: AppCompatImageView
    internal lateinit var ringView: View
    /**
     * Non-null only while a spin is running; startRotation and stopRotation keep it that way.
     */
    private var rotationAnimator: ObjectAnimator? = null
    
    constructor(context: Context) : super(context) {
        buildLayout()
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the infinite animator so it does not keep running after the overlay leaves the
        // window.
        stopRotation()
    }
    
    private fun buildLayout() {
        // Semi-transparent black overlay
        setBackgroundColor(Color.parseColor("#CC000000")) // rgba(0,0,0,0.8)
        // Being clickable, the overlay consumes taps so views underneath it do not receive them.
        isClickable = true
        
        // Content container centered in the overlay
        val contentContainer = FrameLayout(context)
        val containerSize = DimensionUtils.dpToPx(104, context)
        val containerParams = LayoutParams(containerSize, containerSize).apply {
            gravity = Gravity.CENTER
        }
        contentContainer.layoutParams = containerParams
        addView(contentContainer)
        
        // Message text above the ring
        messageView = TextView(context).apply {
            text = StringResources.getString(context, "very_common_loading", "loading…")
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
        }
        val messageParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
            // FrameLayout centering subtracts bottomMargin, so the message moves up 52dp, half the
            // 104dp box, and centers on the box's top edge.
            bottomMargin = (DimensionUtils.dpToPx(104, context)) / 2
        }
        addView(messageView, messageParams)
        
        // Create ring with border
        val strokeWidth = DimensionUtils.dpToPx(4, context).toFloat() // 4dp stroke width
        // A 4dp stroke on a 26dp radius puts the arc's outer edge 28dp from center, inside the
        // 104dp ring view, whose default center pivot keeps the arc turning in place.
        val ringRadius = DimensionUtils.dpToPx(26, context).toFloat()
        val ringDrawable = RingStrokeDrawable(strokeWidth, ringRadius, Color.parseColor("#3692CD")) // Light blue ring (opaque)
        
        val ring = View(context).apply {
            val ringSize = DimensionUtils.dpToPx(104, context)
            layoutParams = LayoutParams(ringSize, ringSize)
            background = ringDrawable
            backgroundTintList = null
        }
        this.ringView = ring
        contentContainer.addView(ring)
        
        // Logo image at the center
        val logoSize = DimensionUtils.dpToPx(28, context) // Centered logo 28dp
        val logoImageView = AppCompatImageView(context).apply {
            layoutParams = LayoutParams(logoSize, logoSize).apply {
                gravity = Gravity.CENTER
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        this.iconImageView = logoImageView
        contentContainer.addView(logoImageView)
        
        // Prefer the PNG logo, fall back to the SVG one
        val resolved = loadPngLogo(logoSize) ?: loadSvgLogo(logoSize)
        // If neither asset loads, the image view stays empty and the overlay still shows.
        if (resolved != null) {
            iconImageView.setImageDrawable(resolved)
        }
    }
    
    private fun loadPngLogo(sizePx: Int): BitmapDrawable? {
        val baseName = "loading-logo"
        return try {
            // Asset file name: loading-logo.png
            val bitmap = context.assets.open("$baseName.png").use { BitmapFactory.decodeStream(it) }
            // decodeStream gives null for undecodable data, and a missing asset throws into the
            // catch; both lead to the SVG fallback.
            if (bitmap != null) {
                // Scales to a sizePx square without keeping the aspect ratio, with filtering on.
                val scaled = Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true)
                BitmapDrawable(resources, scaled)
            } else null
        } catch (e: Exception) {
            null
        }
    }
    
    private fun loadSvgLogo(sizePx: Int): BitmapDrawable? {
        val baseName = "loading-logo"
        return try {
            // Asset file name: loading-logo.svg
            val svg = context.assets.open("$baseName.svg").use { SVG.getFromInputStream(it) }
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            
            // Set the SVG to fill the exact size
            svg.setDocumentWidth(sizePx.toFloat())
            svg.setDocumentHeight(sizePx.toFloat())
            
            val canvas = Canvas(bitmap)
            svg.renderToCanvas(canvas)
            BitmapDrawable(resources, bitmap)
        } catch (e: Exception) {
            null
        }
    }
    
    internal fun startRotation() {
        // Cancels any earlier animator first so repeated calls never run two spins on the ring.
        stopRotation()
        val animator = ObjectAnimator.ofFloat(ringView, "rotation", 0f, 360f).apply {
            duration = 1000 // one full turn per second
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        animator.start()
        rotationAnimator = animator
    }
    
    internal fun stopRotation() {
        // cancel leaves the ring at its current angle; the next start jumps back to 0.
        rotationAnimator?.cancel()
        rotationAnimator = null
    }
    
    internal companion object {
        /**
         * One shared slot for the whole process; setInstance(null) clears it.
         */
        private var instance: LoadingOverlayView? = null
        
        internal fun getInstance(): LoadingOverlayView? = instance
        
        internal fun setInstance(overlay: LoadingOverlayView?) {
            instance = overlay
        }
    }
}
