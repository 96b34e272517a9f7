/*
 * Shows a full-screen dimmed overlay on an activity's decor view, with a spinning half-ring in the
 * centre, an optional logo from the app's assets inside the ring, and a text label. The overlay
 * consumes taps, so the views beneath it cannot be used while it is shown. The companion's
 * instance holds the most recent overlay: showInternal stops and detaches the previous one, builds
 * a new one, applies the label and ring colour, attaches it and then starts the rotation.
 * onDetachedFromWindow stops the animator and releases instance. RingDrawable paints the arc, and
 * rotating ringView spins it.
 */
package org.fensatra.sdk

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.caverock.androidsvg.SVG
import org.fensatra.sdk.internal.DisplayUtils
import org.fensatra.sdk.internal.LanguageUtils.getLocalizedString

private fun Int.dp(context: Context): Int = DisplayUtils.dpToPx(this, context)

internal class LoadingView private constructor(context: Context) : FrameLayout(context) {

    companion object {
        internal var instance: LoadingView? = null

        internal fun show(activity: Activity, ringColor: Int?) {
            showInternal(activity, label = null, ringColor = ringColor)
        }

        /**
         * The previous overlay is stopped and removed first, so repeated calls replace the overlay
         * rather than stacking new ones. A null label keeps the localized default text, and a null
         * ringColor keeps the default blue.
         */
        internal fun showInternal(activity: Activity, label: String?, ringColor: Int?) {
            instance?.stopRotation()
            (instance?.parent as? ViewGroup)?.removeView(instance)
            instance = null

            val view = LoadingView(activity)
            instance = view

            label?.let { view.loadingLabel.text = it }
            ringColor?.let { color ->
                val drawable = view.ringView.background
                // The colour is applied only when the ring view's background is still the
                // RingDrawable set in buildViews.
                if (drawable is RingDrawable) {
                    drawable.setRingColor(color)
                    view.ringView.invalidate()
                }
            }

            // If the decor view is not a ViewGroup, the function returns early. The new view is
            // then stored in instance but never attached, so its rotation never starts.
            val root = activity.window.decorView as? ViewGroup ?: return
            root.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))

            // Posting defers starting the animator until the view has been attached and its
            // message queue runs.
            view.post { view.startRotation() }
        }
    }

    private lateinit var ringView: View
    private lateinit var iconImageView: AppCompatImageView
    private lateinit var loadingLabel: TextView
    private var rotationAnimator: ObjectAnimator? = null

    init {
        buildViews()
    }

    private fun buildViews() {
        setBackgroundColor(Color.parseColor("#CC000000"))
        // Being clickable makes the overlay consume touches.
        isClickable = true

        val container = FrameLayout(context)
        container.layoutParams = LayoutParams(104.dp(container.context), 104.dp(container.context)).apply {
            gravity = Gravity.CENTER
        }
        addView(container)

        loadingLabel = TextView(context).apply {
            text = getLocalizedString(context, "common_loading", "loading…")
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
        }
        addView(loadingLabel, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.CENTER
            // For a centred child, FrameLayout subtracts bottomMargin from the child's top. A 52dp
            // margin therefore lifts the label's centre 52dp above the screen centre, which is
            // 26dp above the top of the 26dp-radius ring.
            bottomMargin = 104.dp(context) / 2
        })

        val ring = RingDrawable(
            strokeWidthPx = 4.dp(context).toFloat(),
            radiusPx = 26.dp(context).toFloat(),
            color = Color.parseColor("#3692CD"),
        )
        ringView = View(context).apply {
            layoutParams = LayoutParams(104.dp(context), 104.dp(context))
            background = ring
            // Clearing the tint list stops a theme tint from recolouring the ring drawable.
            backgroundTintList = null
        }
        container.addView(ringView)

        iconImageView = AppCompatImageView(context).apply {
            layoutParams = LayoutParams(28.dp(context), 28.dp(context)).apply {
                gravity = Gravity.CENTER
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        container.addView(iconImageView)

        val iconSize = 28.dp(context)
        (loadPngIcon(iconSize) ?: loadSvgIcon(iconSize))?.let {
            iconImageView.setImageDrawable(it)
        }
    }

    private fun loadPngIcon(size: Int): BitmapDrawable? {
        return try {
            // decodeStream returns null for image data it cannot read. That null falls through to
            // the else branch, so the SVG is tried next.
            val bitmap = context.assets.open("loading-logo.png").use { BitmapFactory.decodeStream(it) }
            if (bitmap != null) {
                BitmapDrawable(resources,
                    Bitmap.createScaledBitmap(bitmap, size, size, true))
            } else null
        } catch (e: Exception) {
            null
        }
    }

    private fun loadSvgIcon(size: Int): BitmapDrawable? {
        return try {
            val svg = context.assets.open("loading-logo.svg").use { SVG.getFromInputStream(it) }
            val bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            // The document size is set to the square bitmap size, so the rendered SVG fills the
            // bitmap.
            svg.documentWidth = size.toFloat()
            svg.documentHeight = size.toFloat()
            svg.renderToCanvas(Canvas(bm))
            BitmapDrawable(resources, bm)
        } catch (e: Exception) {
            null
        }
    }

    private fun startRotation() {
        // Cancelling first stops two infinite animators from driving the same rotation.
        stopRotation()
        rotationAnimator = ObjectAnimator.ofFloat(ringView, "rotation", 0f, 360f).apply {
            duration = 1000L
            // The ring makes one full turn every 1000 ms at constant speed and repeats until
            // stopRotation cancels it.
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    internal fun stopRotation() {
        rotationAnimator?.cancel()
        rotationAnimator = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The animator repeats forever, so it is cancelled once the overlay leaves the window,
        // and the overlay is no longer held, so neither it nor its activity outlives the window.
        stopRotation()
        // The identity check leaves instance alone when a newer overlay has already replaced this
        // one.
        if (instance === this) instance = null
    }

    private class RingDrawable(
        strokeWidthPx: Float,
        private val radiusPx: Float,
        var color: Int,
    ) : Drawable() {
        private val paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = strokeWidthPx
            color = this@RingDrawable.color
            strokeCap = Paint.Cap.ROUND
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            if (b.width() <= 0 || b.height() <= 0) return
            val cx = b.exactCenterX()
            val cy = b.exactCenterY()
            val oval = RectF(cx - radiusPx, cy - radiusPx, cx + radiusPx, cy + radiusPx)
            // The arc is half a circle: it starts at -90° (the top) and sweeps 180° clockwise to
            // the bottom. It is centred in the bounds with a fixed radius, so a 104dp view with a
            // 26dp radius uses only the middle of the view.
            canvas.drawArc(oval, -90f, 180f, false, paint)
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        /**
         * Colour filters are ignored, so only setAlpha and setRingColor change how the arc is
         * painted.
         */
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit

        @Deprecated("")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        /**
         * Both fields are updated because the paint copied color only once, at construction.
         * Assigning color alone would not change the drawn arc.
         */
        fun setRingColor(c: Int) { paint.color = c; color = c }
    }
}
