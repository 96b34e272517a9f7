/*
 * Draws a green circular spinner that can turn into a closed ring with a check mark stroked inside
 * it. startSpinning runs an endless 1.4 second animator whose progress both rotates the arc and
 * makes its sweep grow and shrink. playCheckAnimation takes that arc's current angles and runs a
 * one second animator that first closes the arc to a full circle and then, overlapping slightly,
 * traces the check path. All geometry comes from onSizeChanged, so nothing is drawn before the
 * view has a non-zero size, and the IDLE state draws nothing.
 */
package org.fensatra.sdk

import android.animation.Animator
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
import kotlin.math.min
import kotlin.math.pow

class CheckmarkProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val greenColor = Color.parseColor("#68C905")

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style       = Paint.Style.STROKE
        strokeCap   = Paint.Cap.ROUND
        color       = greenColor
    }

    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style       = Paint.Style.STROKE
        strokeCap   = Paint.Cap.ROUND
        strokeJoin  = Paint.Join.ROUND
        color       = greenColor
    }

    private var strokeWidth = 0f
    private val bounds      = RectF()

    private val checkPath   = Path()
    private val segmentPath = Path()
    private val pathMeasure = PathMeasure()
    /**
     * Length of the two check strokes, measured on each resize; it stays 0 until then, and onDraw
     * skips the check while it is 0.
     */
    private var checkLength = 0f

    private var spinAnimator:  ValueAnimator? = null
    private var checkAnimator: ValueAnimator? = null
    private var onFinished:    (() -> Unit)? = null

    private enum class AnimationState { IDLE, SPINNING, ANIMATING_CHECK }

    private var state         = AnimationState.IDLE
    private var spinProgress  = 0f
    private var checkProgress = 0f
    /**
     * startAngle and sweepAngle hold the arc taken at the start of the check animation; onDraw
     * keeps that start fixed and only grows the sweep.
     */
    private var startAngle    = -90f
    private var sweepAngle    = 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Uses the smaller side, so drawing fills a square at the top-left; a zero size returns
        // early and keeps the previous geometry.
        val s = min(w, h).toFloat().takeIf { it > 0f } ?: return
        // For a 100 px square: stroke 8, inset 4 + 2 = 6, arc bounds 6 to 94, so the round stroke
        // stays inside the view.
        strokeWidth       = s * 0.08f
        arcPaint.strokeWidth   = strokeWidth
        checkPaint.strokeWidth = strokeWidth
        val inset      = strokeWidth / 2f + s * 0.02f
        bounds.set(inset, inset, s - inset, s - inset)
        checkPath.apply {
            reset()
            // Points are fractions of the side: at 100 px the check runs (32,52) to (45,65) to
            // (70,40), about 18.4 + 35.4 = 53.7 px long.
            moveTo(s * 0.32f, s * 0.52f)
            lineTo(s * 0.45f, s * 0.65f)
            lineTo(s * 0.70f, s * 0.40f)
        }
        pathMeasure.setPath(checkPath, false)
        checkLength = pathMeasure.length
    }

    fun startSpinning() {
        // Stopping any running animator first also drops a pending onFinished, so an old check
        // callback never fires after spinning restarts.
        cancelAnimators()
        state   = AnimationState.SPINNING
        spinAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration     = 1400L
            interpolator = LinearInterpolator()
            repeatCount  = ValueAnimator.INFINITE
            addUpdateListener { spinProgress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    fun playCheckAnimation(onFinished: () -> Unit) {
        // Continue the arc from where the spinner currently is
        if (state == AnimationState.SPINNING) {
            val p       = spinProgress
            val MAX_SWEEP = 300f
            val MIN_SWEEP = 60f
            // Repeats the spinner formula from onDraw; changing one without the other makes the
            // arc jump at the handoff.
            val breathParam = (1f - cos(p * 2.0 * PI).toFloat()) / 2f
            val currentSweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * breathParam
            sweepAngle = currentSweep
            startAngle = -90f - currentSweep / 2f + p * 720f
        } else {
            sweepAngle = 0f
            startAngle = -90f
        }
        // Cancelling clears onFinished, so the new callback must be stored after this call, not
        // before it.
        cancelAnimators()
        state   = AnimationState.ANIMATING_CHECK
        this.onFinished = onFinished
        checkProgress = 0f
        checkAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration     = 1000L
            interpolator = LinearInterpolator()
            addUpdateListener { checkProgress = it.animatedValue as Float; invalidate() }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    // The field is cleared before the callback runs, so it fires at most once even
                    // if the callback starts another animation.
                    this@CheckmarkProgressView.onFinished?.let {
                        this@CheckmarkProgressView.onFinished = null; it()
                    }
                }
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            start()
        }
    }

    /**
     * IDLE makes onDraw draw nothing, so the view is blank until the next start.
     */
    fun reset() { cancelAnimators(); state = AnimationState.IDLE; invalidate() }

    /**
     * Stops the infinite spinner so it does not keep invalidating a detached view.
     */
    override fun onDetachedFromWindow() { cancelAnimators(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        if (bounds.width() <= 0f) return
        when (state) {
            AnimationState.SPINNING -> {
                val p     = spinProgress
                val MAX_SWEEP = 300f
                val MIN_SWEEP = 60f
                // Sweep breathes between 60 and 300 degrees once per cycle while the start turns
                // twice: at p = 0.25, breathParam 0.5 gives a 180 degree sweep starting at -90 -
                // 90 + 180 = 0.
                val breathParam = (1f - cos(p * 2.0 * PI).toFloat()) / 2f
                val currentSweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * breathParam
                val angle = -90f - currentSweep / 2f + p * 720f
                arcPaint.alpha = 255
                canvas.drawArc(bounds, angle, currentSweep, false, arcPaint)
            }
            AnimationState.ANIMATING_CHECK -> {
                val p      = checkProgress
                // Quadratic ease-in-out that maps 0, 0.5 and 1 to themselves and moves slowly near
                // both ends.
                fun easeInOut(t: Float): Float = if (t < 0.5f) 2f * t * t else 1f - (-2f * t + 2f).pow(2) / 2f
                // The arc uses the first half of progress: at p = 0.25, t = 0.5 gives arcNorm 0.5,
                // so a 60 degree sweep becomes 60 + 300 * 0.5 = 210.
                val arcNorm = easeInOut((p / 0.50f).coerceIn(0f, 1f))
                val arcSweep = (sweepAngle + (360f - sweepAngle) * arcNorm).coerceAtMost(360f)
                if (arcSweep > 0f) {
                    arcPaint.alpha = 255
                    canvas.drawArc(bounds, startAngle, arcSweep, false, arcPaint)
                }
                // The check starts at p = 0.45, overlapping the arc's last 0.05, and reaches half
                // its length at p = 0.725.
                val checkNorm = easeInOut(((p - 0.45f) / 0.55f).coerceIn(0f, 1f))
                if (checkNorm > 0f && checkLength > 0f) {
                    segmentPath.reset()
                    // Copies the first checkLength * checkNorm of the path into the reused
                    // segmentPath, starting with a moveTo so the stroke begins at the first point.
                    pathMeasure.getSegment(0f, checkLength * checkNorm, segmentPath, true)
                    checkPaint.alpha = 255
                    canvas.drawPath(segmentPath, checkPaint)
                }
            }
            else -> {}
        }
    }

    // onFinished is dropped first: cancelling the check animator calls its end listener.
    private fun cancelAnimators() { onFinished = null; spinAnimator?.cancel(); spinAnimator = null; checkAnimator?.cancel(); checkAnimator = null }
}
