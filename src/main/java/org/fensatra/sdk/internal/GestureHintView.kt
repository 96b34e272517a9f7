package org.fensatra.sdk.internal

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
import java.util.Arrays
import java.util.concurrent.Executors

/**
 * Hint overlay for the hand scan: shows a gesture or hand-mask image and a tracking line
 * between two touch points.
 *
 * ```
 * FrameLayout (transparent, no background)
 * ├── FrameLayout
 * │   └── AppCompatImageView — gesture SVG or left-hand mask PNG, FIT_CENTER, mirror-X
 * └── TrackingLineView — draws the tracking line between the two touch points
 * ```
 *
 * ## Assets
 *
 * | State                | Asset                       |
 * |----------------------|-----------------------------|
 * | Default hand hint    | `left-hand-mask.png`        |
 * | Gesture hint         | `<gesture name>.svg`        |
 * | Tracking line dot    | `dot.png`                   |
 */
internal class GestureHintView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Secondary constructor for code-only creation: no attributes and no default style.
     */
    constructor(context: Context) : this(context, null, 0)

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------

    /** Whether a gesture hint is requested; set through [setGesture]. */
    private var gestureEnabled: Boolean = false

    fun setGesture(enabled: Boolean) {
        // Only an actual change schedules an update; repeating the same value does nothing.
        if (gestureEnabled != enabled) {
            gestureEnabled = enabled
            scheduleUpdate()
        }
    }

    /** Gesture to show; values > 0 select an entry of [gestureNames] while gestures are enabled. */
    var needGesture: Int = 0
        set(value) { if (field != value) { field = value; scheduleUpdate() } }

    /** Requested hand side; 1 mirrors the hint image. */
    var needSide: Int = 0
        set(value) { if (field != value) { field = value; scheduleUpdate() } }

    /** Scanned hand side; 1 mirrors the hint image. */
    var scanSide: Int = -1
        set(value) { if (field != value) { field = value; scheduleUpdate() } }

    /**
     * Two points as float bits stored in longs: `[x1, y1, x2, y2]`, in camera image pixels.
     * Null or no positive y = no tracking line.
     */
    var touchPoints: LongArray? = null
        set(value) { if (!Arrays.equals(field, value)) { field = value; scheduleUpdate() } }

    /**
     * Source camera image size, used to map [touchPoints] into this view.
     */
    var imageWidth: Int = 1280
    /**
     * imageWidth and imageHeight are plain fields. Changing them schedules nothing and takes
     * effect on the next update.
     */
    var imageHeight: Int = 960

    // ------------------------------------------------------------------
    // Children
    // ------------------------------------------------------------------

    /**
     * The gesture / hand-mask image, fit-centered and mirrored for the right side.
     */
    private val imageView = AppCompatImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = false
        // INVISIBLE rather than GONE, so the view keeps its layout slot. It stays hidden until
        // updateOverlay picks an image.
        visibility = View.INVISIBLE
    }

    /**
     * Draws the tracking line between the two touch points.
     */
    private val overlay = TrackingLineView(context)

    private var updateScheduled = false
    private var sizePending = false
    private var colorSampled = false

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // Lets the children draw past their own bounds instead of being clipped.
        clipChildren = false

        // Inner layout holding the image
        val innerLayout = FrameLayout(context)
        val innerLp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER
        }
        addView(innerLayout, innerLp)

        // Image layer — MATCH_PARENT + FIT_CENTER in inner layout
        innerLayout.addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Overlay layer — MATCH_PARENT
        addView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Preload assets off the main thread
        preloadAssetsAsync()
    }

    // ------------------------------------------------------------------
    // Internal update scheduling
    // ------------------------------------------------------------------

    private fun preloadAssetsAsync() {
        // preloadStarted is shared through the companion, so only the first instance created
        // starts the preload.
        if (preloadStarted) return
        preloadStarted = true
        val ctx = context.applicationContext
        preloadExecutor.execute {
            try {
                // The mask cache key includes the size. The preload only helps when this view's
                // width equals the display width.
                val widthPx = ctx.resources.displayMetrics.widthPixels
                loadPngBitmap("left-hand-mask", widthPx)
                // Runs on the executor thread against the shared cache; android.util.LruCache is
                // synchronized. A failure here only means the main thread loads the asset later.
                loadPngBitmap("dot", DimenUtils.dpToPx(41, ctx))
            } catch (e: Exception) {}
        }
    }

    /**
     * Setting several properties in a row collapses into one posted updateOverlay call.
     */
    private fun scheduleUpdate() {
        if (!updateScheduled) {
            updateScheduled = true
            post {
                updateScheduled = false
                // Without a size yet, defer the update to onSizeChanged
                if (width != 0 && height != 0) updateOverlay() else sizePending = true
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            // This updates only when an update was deferred or on the first non-zero size. A later
            // resize with nothing pending does not redraw.
            if (sizePending || oldw == 0 || oldh == 0) {
                sizePending = false
                updateOverlay()
            }
        }
    }

    // ------------------------------------------------------------------
    // Bitmap loaders
    // ------------------------------------------------------------------

    /**
     * Loads a PNG asset, downscales with createScaledBitmap, returns LRU-cached result.
     */
    private fun loadPngBitmap(assetName: String, sizePx: Int): Bitmap? {
        // The key includes the size, so each size is cached separately. Up to 50 entries are
        // shared by all instances, counted per bitmap.
        val key = "${assetName}_$sizePx"
        bitmapCache.get(key)?.let { return it }
        return try {
            val stream = context.assets.open("$assetName.png")
            val raw = BitmapFactory.decodeStream(stream)
            stream.close()
            if (raw == null) return null
            // The PNG is always forced to a sizePx square, regardless of its aspect ratio.
            val scaled = if (raw.width == sizePx && raw.height == sizePx) {
                raw
            } else {
                // raw is recycled only when a new bitmap replaced it. When raw itself is returned
                // and cached, it must stay usable.
                Bitmap.createScaledBitmap(raw, sizePx, sizePx, true).also { raw.recycle() }
            }
            bitmapCache.put(key, scaled)
            scaled
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Loads an SVG asset via AndroidSVG library.
     * Parses at real size then scales into a target-sized Bitmap for rendering.
     */
    private fun loadSvgBitmap(assetName: String, targetWidth: Int): Bitmap? {
        val cacheKey = "svg_${assetName}_$targetWidth"
        bitmapCache.get(cacheKey)?.let { return it }
        return try {
            val stream = context.assets.open("$assetName.svg")
            val svg = SVG.getFromInputStream(stream)
            stream.close()

            // Determine SVG's real dimensions
            var svgW = svg.documentWidth
            var svgH = svg.documentHeight
            // Non-positive document sizes fall back to the viewBox, and then to 100x100.
            if (svgW <= 0 || svgH <= 0) {
                // Fallback: use viewBox or default to square
                val vb = svg.documentViewBox
                svgW = vb?.width() ?: 100f
                svgH = vb?.height() ?: 100f
            }
            if (svgW <= 0 || svgH <= 0) { svgW = 100f; svgH = 100f }

            // Scale proportionally to target width
            val scale = targetWidth.toFloat() / svgW
            // At least 1, because createBitmap rejects a zero height.
            val targetHeight = (targetWidth.toFloat() * svgH / svgW).toInt().coerceAtLeast(1)

            val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.scale(scale, targetHeight / svgH)
            svg.renderToCanvas(canvas)

            bitmapCache.put(cacheKey, bitmap)
            bitmap
        } catch (e: Exception) {
            null
        }
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    private fun updateOverlay() {
        val w = width
        val h = height
        if (w == 0 || h == 0) return

        val pts = touchPoints
        // A line needs 4 or more entries and at least one y value, as stored, above zero.
        val hasTouch = pts != null && pts.size >= 4 && (pts[1] > 0 || pts[3] > 0)
        // With gestures off and a touch present, no hint image is shown, only the line.
        val showDefault = (!gestureEnabled && !hasTouch) || (gestureEnabled && needGesture <= 0)
        val showSkeleton = gestureEnabled && needGesture > 0
        // Either side field equal to 1 mirrors the image.
        val targetRight = needSide == 1 || scanSide == 1

        // 1. Gesture / default image — SVG renderer for gestures, PNG for default
        if (showSkeleton) {
            // Indexes with no entry, such as 5 or above 13, give null, and the image is hidden.
            val gestureAsset = gestureNames[needGesture]
            // Scale width to match view, preserving ratio
            val bitmap = if (gestureAsset != null) loadSvgBitmap(gestureAsset, w) else null
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
                imageView.visibility = View.VISIBLE
                // Mirrored around the view's pivot, which by default is its center.
                imageView.scaleX = if (targetRight) -1f else 1f
            } else {
                imageView.visibility = View.INVISIBLE
            }
        } else {
            // Default "left hand" hint
            val defaultBmp = if (showDefault) loadPngBitmap("left-hand-mask", w) else null
            if (defaultBmp != null) {
                imageView.setImageBitmap(defaultBmp)
                imageView.visibility = View.VISIBLE
                imageView.scaleX = if (targetRight) -1f else 1f
            } else {
                imageView.visibility = View.INVISIBLE
            }
        }

        // 2. Tracking line, mapped from camera image pixels into this view.
        //
        // The camera image of imageWidth x imageHeight is treated as center-cropped into
        // the parent: scale = max(pw/iw, ph/ih), offset = ((pw - iw*scale)/2, (ph - ih*scale)/2),
        // then shifted into this view's local coordinates.
        if (hasTouch && !gestureEnabled && pts != null) {
            if (pts.size < 4) return

            val expectedDotSizePx = DimenUtils.dpToPx(41, context)
            // If the dot asset fails to load, the method returns without calling setTarget, so the
            // overlay keeps its previous target.
            val dotBitmap = loadPngBitmap("dot", expectedDotSizePx) ?: return

            // Sample dot bitmap colors once to set TrackingLineView's draw colors
            if (!colorSampled && dotBitmap.width > 0 && dotBitmap.height > 0) {
                // Example: a 108 px dot samples row 12 for the top color. The colors are sampled
                // once per instance.
                val sy = (dotBitmap.height * 0.12f).toInt().coerceIn(0, dotBitmap.height - 1)
                val topColor = dotBitmap.getPixel(dotBitmap.width / 2, sy)
                val middleColor = dotBitmap.getPixel(dotBitmap.width / 2, dotBitmap.height / 2)
                overlay.setColors(topColor, middleColor, 0.59f)
                colorSampled = true
            }

            // Parent view size, falling back to this view's size
            val parentView = parent as? View
            // Without a View parent, this view's own size stands in for the parent size.
            val pw = parentView?.width?.toFloat() ?: w.toFloat()
            val ph = parentView?.height?.toFloat() ?: h.toFloat()
            if (pw <= 0f || ph <= 0f) return

            // CENTER_CROP transform: scale to cover, then center-crop
            val scale = maxOf(pw / imageWidth, ph / imageHeight)
            val offsetX = (pw - imageWidth * scale) / 2f
            val offsetY = (ph - imageHeight * scale) / 2f
            // Convert from parent coordinates to GestureHintView local coordinates
            val localOffsetX = offsetX - left
            val localOffsetY = offsetY - top

            // Map image pixel coordinates into view space
            val indexX = pts[0].toInt().let { Float.fromBits(it) * scale + localOffsetX }
            val indexY = pts[1].toInt().let { Float.fromBits(it) * scale + localOffsetY }
            val pinkyX = pts[2].toInt().let { Float.fromBits(it) * scale + localOffsetX }
            val pinkyY = pts[3].toInt().let { Float.fromBits(it) * scale + localOffsetY }
            // Half the dot size, a radius around each point.
            val dotHits = expectedDotSizePx / 2f

            overlay.setTarget(true, indexX, indexY, pinkyX, pinkyY, dotHits)
        } else {
            // Clears the line whenever gestures are on or there is no touch.
            overlay.setTarget(false, 0f, 0f, 0f, 0f, 0f)
        }
    }

    // ------------------------------------------------------------------
    // Gesture index → SVG asset name
    // ------------------------------------------------------------------

    /**
     * Gesture index → SVG asset name.
     */
    private val gestureNames: Map<Int, String> = mapOf(
        1  to "pointing",      // 食指指向
        2  to "scissors",      // 剪刀
        3  to "three",         // 三个手指
        4  to "four",          // 四个手指
        6  to "fist",          // 拳头
        7  to "thumbsUp",      // 拇指
        8  to "l",             // L型
        9  to "paper",         // 布
        10 to "circle",        // 圆圈
        11 to "back",          // 手背
        12 to "shaka",
        13 to "doubleL",       // 双L
    )

    companion object {
        /** Shared bitmap cache for loaded assets. */
        private val bitmapCache = LruCache<String, Bitmap>(50)
        /** Background thread for preloading assets. */
        private val preloadExecutor = Executors.newSingleThreadExecutor()

        @Volatile
        private var preloadStarted = false
    }
}
