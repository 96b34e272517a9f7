/*
 * Draws a hand-gesture guide and two touch-dot markers over a scan area. Callers set the public
 * properties, and each setter that sees a change calls scheduleUpdate. That call merges updates
 * into one posted updateOverlay call, or, while the view has no size, flags sizePending so
 * onSizeChanged runs it later. updateOverlay picks a gesture SVG, the idle hand PNG or nothing,
 * mirrors it for one side, and places the dot and its shadow from touchPoints, scaled from image
 * pixels to view pixels. Bitmaps go through a process-wide LruCache shared by every instance, and
 * one background thread warms it once.
 */
package org.fensatra.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.caverock.androidsvg.SVG
import java.util.concurrent.Executors
import org.fensatra.sdk.internal.DisplayUtils

class GestureOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    private val gestureView: AppCompatImageView
    private val dotView: AppCompatImageView
    private val dotShadowView: AppCompatImageView

    /**
     * Key into gestureNames; with gesture true, a value above zero picks that SVG, and zero or
     * below shows the idle hand instead.
     */
    var needGesture: Int = 0
        set(value) {
            if (field != value) {
                field = value
                scheduleUpdate()
            }
        }

    /**
     * needSide or scanSide equal to 1 mirrors the gesture image horizontally; any other value
     * leaves it unmirrored.
     */
    var needSide: Int = 0
        set(value) {
            if (field != value) {
                field = value
                scheduleUpdate()
            }
        }

    var scanSide: Int = -1
        set(value) {
            if (field != value) {
                field = value
                scheduleUpdate()
            }
        }

    /**
     * Indices 0 to 3 are read: the low 32 bits of each long are float bits for dot x, dot y,
     * shadow x and shadow y in image pixels. This setter has no equality check, so reassigning the
     * same array after changing its contents still schedules a redraw.
     */
    var touchPoints: LongArray? = null
        set(value) {
            field = value
            scheduleUpdate()
        }

    /**
     * True shows the gesture SVG and hides the dots; false shows the dots when touched, or the
     * idle hand otherwise.
     */
    var gesture: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                scheduleUpdate()
            }
        }

    /**
     * Size of the image that touchPoints coordinates refer to; each coordinate is scaled by view
     * size over these values.
     */
    var imageWidth = 1280
    var imageHeight = 960

    /**
     * layoutPending merges several setter calls before the posted block runs into a single post;
     * sizePending records that a posted update found a zero size and is still owed.
     */
    private var layoutPending = false
    private var sizePending = false

    init {
        setBackgroundColor(Color.TRANSPARENT)

        // Container centered in the view; holds the gesture image.
        val container = FrameLayout(context)
        val containerParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        containerParams.gravity = Gravity.CENTER
        addView(container, containerParams)

        gestureView = AppCompatImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = false
            visibility = View.INVISIBLE
        }
        container.addView(gestureView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Dots sit directly in this view so they can be placed in view coordinates.
        dotView = AppCompatImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = false
            visibility = View.INVISIBLE
        }
        addView(dotView)
        dotShadowView = AppCompatImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = false
            // Second copy of the dot bitmap, drawn at 80% opacity at its own position.
            alpha = 0.8f
            visibility = View.INVISIBLE
        }
        addView(dotShadowView)

        startPreload()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Refresh once a real size is known, or when an update was deferred for lack of one.
        if (w > 0 && h > 0 && (sizePending || oldw == 0 || oldh == 0)) {
            sizePending = false
            updateOverlay()
        }
    }

    /**
     * Warms the shared cache on the executor the first time any instance is created; assetsLoaded
     * is set before the task runs, so later instances skip it even if loading fails.
     */
    private fun startPreload() {
        if (assetsLoaded) return
        assetsLoaded = true
        val appCtx = context.applicationContext
        executor.execute {
            try {
                loadPng("left-hand-mask", appCtx.resources.displayMetrics.widthPixels)
                loadPng("dot", DisplayUtils.dpToPx(41, appCtx))
            } catch (_: Exception) { }
        }
    }

    /**
     * Posts at most one pending update; the posted block reads width and height again because
     * layout may still not have happened when it runs.
     */
    private fun scheduleUpdate() {
        if (layoutPending) return
        layoutPending = true
        post {
            layoutPending = false
            if (width == 0 || height == 0) {
                sizePending = true
            } else {
                updateOverlay()
            }
        }
    }

    /**
     * Returns the named asset PNG scaled to a size by size square, cached under name_size so each
     * size is decoded once; any failure, including a missing asset, gives null and caches nothing.
     */
    private fun loadPng(name: String, size: Int): Bitmap? {
        val key = "${name}_${size}"
        bitmapCache.get(key)?.let { return it }

        return try {
            val stream = context.assets.open("$name.png")
            val bitmap = BitmapFactory.decodeStream(stream)
            stream.close()
            if (bitmap == null) return null

            val scaled = if (bitmap.width != size || bitmap.height != size) {
                // The unscaled original is recycled once the scaled copy exists, so only the
                // scaled bitmap stays alive.
                Bitmap.createScaledBitmap(bitmap, size, size, true).also { bitmap.recycle() }
            } else bitmap
            bitmapCache.put(key, scaled)
            scaled
        } catch (_: Exception) { null }
    }

    /**
     * Renders an asset SVG to a bitmap exactly size pixels wide, keeping the document's aspect
     * ratio.
     */
    private fun loadSvg(name: String, size: Int): Bitmap? {
        val key = "svg_${name}_${size}"
        bitmapCache.get(key)?.let { return it }

        return try {
            val svg = context.assets.open("$name.svg").use { SVG.getFromInputStream(it) }

            var svgWidth = svg.documentWidth
            var svgHeight = svg.documentHeight
            // Falls back from the document size to the viewBox, then to 100 by 100 if both are
            // missing or not positive, so the divisions below never use zero.
            if (svgWidth <= 0f || svgHeight <= 0f) {
                svgWidth = svg.documentViewBox?.width() ?: 100f
                svgHeight = svg.documentViewBox?.height() ?: 100f
            }
            if (svgWidth <= 0f || svgHeight <= 0f) {
                svgWidth = 100f
                svgHeight = 100f
            }

            val targetWidth = size
            // A 200 by 300 document at size 600 gives a 600 by 900 bitmap and a scale of 3 on both
            // axes; coerceAtLeast keeps a very wide shape from giving a zero height.
            val targetHeight = (targetWidth.toFloat() * svgHeight / svgWidth).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val scaleX = targetWidth.toFloat() / svgWidth
            val scaleY = targetHeight.toFloat() / svgHeight
            canvas.scale(scaleX, scaleY)
            svg.renderToCanvas(canvas)
            bitmapCache.put(key, bitmap)
            bitmap
        } catch (_: Exception) { null }
    }

    /**
     * Recomputes both layers from the current properties; returns at once while the view has no
     * size.
     */
    private fun updateOverlay() {
        val viewW = width
        val viewH = height
        if (viewW == 0 || viewH == 0) return

        val points = touchPoints
        // Indices 1 and 3 are compared as raw longs, not decoded floats, so a touch counts when
        // either stored y value is above zero.
        val hasTouch = points != null && points.size >= 4 && (points[1] > 0 || points[3] > 0)
        // The idle hand shows with no gesture and no touch, or with gesture set but needGesture
        // zero or below; && binds tighter than ||.
        val showIdle = !gesture && !hasTouch || (gesture && needGesture <= 0)
        val flipX = needSide == 1 || scanSide == 1

        // needGesture 5 has no entry in gestureNames, so the result is null and the image is
        // hidden, as it also is with gesture false and a touch present.
        val gestureBitmap = if (gesture && needGesture > 0) {
            gestureNames[needGesture]?.let { loadSvg(it, viewW) }
        } else if (showIdle) {
            loadPng("left-hand-mask", viewW)
        } else {
            null
        }

        if (gestureBitmap == null) {
            gestureView.visibility = View.INVISIBLE
        } else {
            gestureView.setImageBitmap(gestureBitmap)
            gestureView.visibility = View.VISIBLE
            gestureView.scaleX = if (flipX) -1f else 1f
        }

        // Dots appear only with a touch present and gesture false.
        if (!(hasTouch && !gesture && points != null)) {
            dotView.visibility = View.INVISIBLE
            dotShadowView.visibility = View.INVISIBLE
            return
        }
        if (points.size < 4) {
            return
        }

        val dotSize = DisplayUtils.dpToPx(41, context)
        val dotBm = loadPng("dot", dotSize) ?: return
        // With imageWidth 1280 and a view 640 wide, a stored x of 400 becomes 200 view pixels.
        val cx = java.lang.Float.intBitsToFloat(points[0].toInt()) * (viewW.toFloat() / imageWidth)
        val cy = java.lang.Float.intBitsToFloat(points[1].toInt()) * (viewH.toFloat() / imageHeight)
        val shadowCx = java.lang.Float.intBitsToFloat(points[2].toInt()) * (viewW.toFloat() / imageWidth)
        val shadowCy = java.lang.Float.intBitsToFloat(points[3].toInt()) * (viewH.toFloat() / imageHeight)

        dotView.setImageBitmap(dotBm)
        (dotView.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(dotSize, dotSize))
            .also { lp ->
                if (lp.width != dotSize || lp.height != dotSize) {
                    lp.width = dotSize
                    lp.height = dotSize
                }
            }
            .also { dotView.layoutParams = it }
        // Subtracting half the dot size centers each bitmap on its point.
        val dotOffset = dotSize / 2f
        dotView.x = cx - dotOffset
        dotView.y = cy - dotOffset
        dotView.visibility = View.VISIBLE

        dotShadowView.setImageBitmap(dotBm)
        (dotShadowView.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(dotSize, dotSize))
            .also { lp ->
                if (lp.width != dotSize || lp.height != dotSize) {
                    lp.width = dotSize
                    lp.height = dotSize
                }
            }
            .also { dotShadowView.layoutParams = it }
        dotShadowView.x = shadowCx - dotOffset
        dotShadowView.y = shadowCy - dotOffset
        dotShadowView.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Maps needGesture to an SVG asset name; 5 and any value outside 1 to 13 have no entry.
         */
        private val gestureNames = mapOf(
            1 to "pointing",
            2 to "scissors",
            3 to "three",
            4 to "four",
            6 to "fist",
            7 to "thumbsUp",
            8 to "l",
            9 to "paper",
            10 to "circle",
            11 to "back",
            12 to "shaka",
            13 to "doubleL"
        )
        /**
         * Holds at most 50 bitmaps, counted per entry, across all instances; keys include the
         * size, so a new view width adds new entries.
         */
        private val bitmapCache = LruCache<String, Bitmap>(50)
        private val executor = Executors.newSingleThreadExecutor()
        /**
         * Volatile so a check on one thread sees a write from another; it is never reset, so
         * preload happens once per process.
         */
        @Volatile private var assetsLoaded = false
    }
}
