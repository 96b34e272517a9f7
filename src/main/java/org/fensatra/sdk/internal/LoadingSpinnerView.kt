package org.fensatra.sdk.internal

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow

/**
 * Lightweight View-based loading spinner.
 *
 * Draws a rotating arc (60-300 degrees) that sweeps around a circle
 * in color #68C905.
 * When finished, the arc smoothly fills the remaining gap to a full circle,
 * then a checkmark tick is drawn inside — all drawn in-place (no view
 * replacement).
 */
internal class LoadingSpinnerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // ── State ──────────────────────────────────────────────────────────────────

    private var state = SpinnerPhases.IDLE_STATE

    // ── Paint objects ──────────────────────────────────────────────────────────

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#68C905")
    }

    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.parseColor("#68C905")
    }

    // ── Cached objects ─────────────────────────────────────────────────────────

    private val arcBounds = RectF()
    private val checkPath = Path()
    private val segmentPath = Path()
    private val checkMeasure = PathMeasure()
    private var checkLength = 0f

    // ── Sizing ─────────────────────────────────────────────────────────────────

    private var strokeWidth = 0f

    // ── Animation ──────────────────────────────────────────────────────────────

    private var spinAnimator: ValueAnimator? = null
    private var finishAnimator: ValueAnimator? = null
    private var onFinished: (() -> Unit)? = null

    /** Normalized spin progress 0f..1f, used to compute arc sweep via easing. */
    private var spinProgress = 0f

    /** Finish progress 0f..1f. 0-0.5 = arc fill, 0.45-1 = checkmark draw. */
    private var finishProgress = 0f

    /** Arc's starting angle in degrees. Initialized at top (-90) and changes with spin rotation. */
    private var sweepStart = -90f

    /** Arc sweep angle at the time finishAnimator starts. */
    private var finishSweepFrom = 0f

    // ── Sizing ─────────────────────────────────────────────────────────────────

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val size = minOf(w, h).toFloat()
        // At zero size arcBounds stays empty, so onDraw draws nothing.
        if (size <= 0) return

        // For size 100: stroke 8, inset 4 + 2 = 6, so arcBounds is 6..94 and the stroke is never
        // clipped.
        strokeWidth = size * 0.08f  // 8% of view size
        arcPaint.strokeWidth = strokeWidth
        checkPaint.strokeWidth = strokeWidth

        val inset = strokeWidth / 2f + size * 0.02f
        arcBounds.set(inset, inset, size - inset, size - inset)

        // Build checkmark path (scaled relative to view size)
        checkPath.reset()
        // Coordinates are relative to the min(w, h) square at the top-left, as is arcBounds.
        checkPath.moveTo(size * 0.32f, size * 0.52f)
        checkPath.lineTo(size * 0.45f, size * 0.65f)
        checkPath.lineTo(size * 0.70f, size * 0.40f)

        // The length is cached so that onDraw can take partial segments without measuring each
        // frame.
        checkMeasure.setPath(checkPath, false)
        checkLength = checkMeasure.length
    }

    // ── Spinning ─────────────────────────────────────────────────────────────

    /** Start continuous spinning (looping). */
    fun startSpinning() {
        // Stops any earlier animator so that two never update the same state.
        cancelAnimations()
        state = SpinnerPhases.SPINNING_STATE

        spinAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1400L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { onSpinUpdate(it) }
        }
        spinAnimator!!.start()
    }

    // ── Finish ─────────────────────────────────────────────────────────────────

    /**
     * Play finish animation:
     * 1. 0-0.5: arc grows from its current sweep to a full circle (arc stays in place)
     * 2. 0.45-1: checkmark tick is drawn INSIDE the circle
     * onFinished: handed to the finish listener of the animation
     */
    fun animateFinish(onFinished: () -> Unit) {
        // Reuse current positions for smooth transit from spinning
        if (state == SpinnerPhases.SPINNING_STATE) {
            val progress = spinProgress

            // Must match the SPINNING_STATE formula in onDraw so the finish starts exactly where
            // the spin left off. Progress 0 gives 60 degrees, 0.5 gives 300.
            val eased = 60f + (1f - cos(progress * 2 * PI).toFloat()) / 2f * 240f
            val baseRotation = progress * 720f
            finishSweepFrom = eased
            sweepStart = -90f - (eased / 2f) + baseRotation
        } else {
            // When not spinning, the arc grows from nothing, starting at the top.
            finishSweepFrom = 0f
            sweepStart = -90f
        }
        // Must run after spinProgress is read. It also clears onFinished, so the new callback is
        // stored only afterwards.
        cancelAnimations()

        state = SpinnerPhases.FINISHING_STATE
        this.onFinished = onFinished
        finishProgress = 0f

        finishAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000L
            interpolator = LinearInterpolator()
            addUpdateListener { onFinishUpdate(it) }
            addListener(SpinnerFinishListener(this@LoadingSpinnerView))
        }
        finishAnimator!!.start()
    }

    /** Reset to idle state (hides drawing). */
    fun resetToIdle() {
        cancelAnimations()
        state = SpinnerPhases.IDLE_STATE
        invalidate()
    }

    // ── Animation callbacks ──────────────────────────────────────────────────

    private fun onSpinUpdate(anim: ValueAnimator) {
        spinProgress = anim.animatedValue as Float
        invalidate()
    }

    private fun onFinishUpdate(anim: ValueAnimator) {
        finishProgress = anim.animatedValue as Float
        invalidate()
    }

    /** Cancel any running animations and release references. */
    private fun cancelAnimations() {
        spinAnimator?.cancel()
        spinAnimator = null
        finishAnimator?.cancel()
        finishAnimator = null
        onFinished = null
    }

    /**
     * Stops the animators from invalidating a detached view and drops the pending callback.
     */
    override fun onDetachedFromWindow() {
        cancelAnimations()
        super.onDetachedFromWindow()
    }

    // ── Draw ─────────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn before onSizeChanged has given a real size.
        if (arcBounds.width() <= 0f) return

        when (state) {
            SpinnerPhases.IDLE_STATE -> {}

            SpinnerPhases.SPINNING_STATE -> {
                val raw = spinProgress
                val eased = 0.5f * (1f - kotlin.math.cos(raw * 2 * PI).toFloat()) * 240f + 60f
                val rotation = raw * 720f
                val start = -90f - (eased / 2f) + rotation

                arcPaint.alpha = 255
                canvas.drawArc(arcBounds, start, eased, false, arcPaint)
            }

            SpinnerPhases.FINISHING_STATE -> {
                // The arc phase ends at progress 0.5, with ease-in-out. At finishProgress 0.25,
                // arcRaw is 0.5 and arcEased is 0.5, so a 60-degree arc has grown to 210.
                val arcRaw = (finishProgress / 0.5f).coerceIn(0f, 1f)
                val arcEased = if (arcRaw < 0.5f) 2f * arcRaw * arcRaw
                    else 1f - ((-2f * arcRaw + 2f).pow(2f)) / 2f
                val arcSweep = finishSweepFrom + (360f - finishSweepFrom) * arcEased
                // Caps any float overshoot past a full circle.
                val clampedSweep = arcSweep.coerceAtMost(360f)

                if (clampedSweep > 0f) {
                    arcPaint.alpha = 255
                    canvas.drawArc(arcBounds, sweepStart, clampedSweep, false, arcPaint)
                }

                // The tick starts at 0.45, overlapping the arc by 0.05, and spans 0.55. At
                // finishProgress 0.725, checkRaw is 0.5.
                val checkRaw = ((finishProgress - 0.45f) / 0.55f).coerceIn(0f, 1f)
                val checkEased = if (checkRaw < 0.5f) 2f * checkRaw * checkRaw
                    else 1f - ((-2f * checkRaw + 2f).pow(2f)) / 2f
                if (checkEased > 0f && checkLength > 0f) {
                    segmentPath.reset()
                    // Draws from the tick's start up to the eased fraction of its length,
                    // beginning with a moveTo.
                    checkMeasure.getSegment(0f, checkLength * checkEased, segmentPath, true)
                    checkPaint.alpha = 255
                    canvas.drawPath(segmentPath, checkPaint)
                }
            }
        }
    }
}
