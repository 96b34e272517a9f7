package org.fensatra.sdk.internal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.os.SystemClock
import android.view.Choreographer
import android.view.HapticFeedbackConstants
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Tether between two hand positions (start = front, end = back).
 *
 * - Filled circles at both positions with smaller inner dots.
 * - A scrolling dashed line between them that fades as the circles get close.
 * - An expanding, fading ring around the end circle while the line is visible.
 * - A curved bridge joining the two circles when they are within the tracking zone.
 * - Positions ease toward their targets on every frame.
 * - Haptic ticks fire in 6 steps as the circles approach each other.
 * - Moving away again after getting close enough fires a double haptic and a
 *   260 ms scale pulse (1.0 → 1.22 → 1.0) of the circles.
 */
internal class TrackingLineView(context: Context) : View(context) {

    // Paints are allocated once and updated in place by setColors().
    internal val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(255, 104, 201, 6)
    }
    internal val dotPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(255, 28, 28, 28)
    }
    private val linePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val ringPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    /** True while the expanding ring is being drawn. */
    internal var ringVisible: Boolean = false
    /**
     * Inner dot radius as a fraction of the circle radius.
     */
    private var ratio = 0.59f
    private var radius = 0f
    private var active = false
    private var targetStartX = 0f
    private var targetStartY = 0f
    private var targetEndX = 0f
    private var targetEndY = 0f
    /**
     * False until the first active target; until then onDraw draws nothing.
     */
    private var positioned = false
    private var startX = 0f
    private var startY = 0f
    private var endX = 0f
    private var endY = 0f
    private val handPath = Path()
    private var frameCallbackPosted = false
    private val frameCallback: Choreographer.FrameCallback = Choreographer.FrameCallback { frameTimeNanos ->
        if (active && positioned) {
            // Each frame closes 40% of the remaining gap. Example: a 100 px gap is about 0.6 px
            // after 10 frames and drops below eps after 11.
            val lerpFactor = .4f
            startX += (targetStartX - startX) * lerpFactor
            startY += (targetStartY - startY) * lerpFactor
            endX += (targetEndX - endX) * lerpFactor
            endY += (targetEndY - endY) * lerpFactor
            if (pulsing && SystemClock.uptimeMillis() - pulseStartTime >= pulseDurationMs) {
                pulsing = false
            }
            invalidate()
            val eps = .5f
            val settledDone = kotlin.math.abs(targetStartX - startX) < eps &&
                kotlin.math.abs(targetStartY - startY) < eps &&
                kotlin.math.abs(targetEndX - endX) < eps &&
                kotlin.math.abs(targetEndY - endY) < eps &&
                !pulsing && !ringVisible
            // Keep ticking while any position is still easing, the pulse is running or the ring is
            // animating.
            if (!settledDone) {
                Choreographer.getInstance().postFrameCallback(frameCallback)
            } else {
                // Snap to the exact targets so the sub-eps remainder does not linger.
                startX = targetStartX
                startY = targetStartY
                endX = targetEndX
                endY = targetEndY
                frameCallbackPosted = false
            }
        } else {
            // Inactive or unpositioned: the loop ends, and setTarget or onAttachedToWindow
            // restarts it.
            frameCallbackPosted = false
        }
    }

    /**
     * -1 means no step reached in this pass; step 0 then records progress without a tick.
     */
    private var lastHapticStep = -1
    /**
     * -1 means no earlier distance in this pass, so the first frame cannot count as moving away.
     */
    private var lastDistance = -1.0
    /** Max ratio reached during the current pass. */
    private var maxProgress = 0.0
    /** The pulse already fired during the current pass. */
    private var reachedThreshold = false
    /** Start time of the scale pulse. */
    private var pulseStartTime = 0L
    private var pulsing = false
    /** Scale pulse duration (ms). */
    private val pulseDurationMs = 260L
    /** Distance increase (px) that counts as moving away. */
    private val retractionThreshold = 1.0
    /** Minimum progress ratio required before a pass can fire a pulse. */
    private val minProgressForPulse = 0.25

    /** Update the fill and dot colors and the inner dot ratio. */
    fun setColors(fillColor: Int, dotColor: Int, ratio: Float) {
        fillPaint.color = fillColor
        // Forcing alpha to 255 ignores the alpha byte of the colors passed in.
        fillPaint.alpha = 255
        dotPaint.color = dotColor
        dotPaint.alpha = 255
        this.ratio = ratio
        invalidate()
    }

    /** Update line target positions and enable/disable. */
    fun setTarget(
        isTargetActive: Boolean,
        startCx: Float, startCy: Float,
        endCx: Float, endCy: Float,
        bubbleRadius: Float
    ) {
        this.radius = bubbleRadius
        if (!isTargetActive) {
            // Fire the pulse on exit if the pass got close enough but never fired it.
            if (!reachedThreshold && maxProgress >= minProgressForPulse) {
                pulseHaptic()
            }
            active = false
            positioned = false
            lastHapticStep = -1
            reachedThreshold = false
            maxProgress = 0.0
            lastDistance = -1.0
            pulsing = false
            ringVisible = false
            if (frameCallbackPosted) {
                frameCallbackPosted = false
                Choreographer.getInstance().removeFrameCallback(frameCallback)
            }
            invalidate()
        } else {
            active = true
            targetStartX = startCx
            targetStartY = startCy
            targetEndX = endCx
            targetEndY = endCy
            // First activation jumps straight to the targets instead of easing in from 0,0.
            if (!positioned) {
                startX = startCx; startY = startCy
                endX = endCx; endY = endCy
                positioned = true
                invalidate()
            }
            // Posting only while attached; onAttachedToWindow posts it later otherwise.
            if (!frameCallbackPosted && isAttachedToWindow) {
                frameCallbackPosted = true
                Choreographer.getInstance().postFrameCallback(frameCallback)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (active && !frameCallbackPosted && isAttachedToWindow) {
            frameCallbackPosted = true
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // active is kept, so reattaching resumes the loop.
        if (frameCallbackPosted) {
            frameCallbackPosted = false
            Choreographer.getInstance().removeFrameCallback(frameCallback)
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (!positioned) return
        val dx = endX - startX
        val dy = endY - startY
        val u = hypot(dx.toDouble(), dy.toDouble())
        // Zone is 6 × radius, and u0 = 2 × radius is where the circles touch. Example: radius 50
        // gives a 300 px zone, and u = 200 gives a ratio of (300 − 200) / (300 − 100) = 0.5.
        val showRadius = 3.0 * (radius + radius)
        val u0 = 2.0 * radius
        val targetActive = u > .0001 && u < showRadius
        val targetRange = if (targetActive) {
            // ratio 0 (far) → 1 (close)
            ((showRadius - u) / (showRadius - u0)).coerceIn(0.0, 1.0)
        } else {
            0.0
        }
        if (!targetActive) {
            lastHapticStep = -1
        } else {
            val hapticSteps = 6
            // Steps are 0..6. Example: ratio 0.5 gives step 3. A tick fires only when a new,
            // higher step is reached; moving back within the zone does not re-tick until the hand
            // leaves the zone.
            val scaledRangeStep = (targetRange.coerceIn(0.0, 1.0) * hapticSteps).toInt()
                .coerceAtMost(hapticSteps)
            if (scaledRangeStep > lastHapticStep) {
                lastHapticStep = scaledRangeStep
                if (scaledRangeStep != 0) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            }
        }

        // Moving away by more than retractionThreshold after getting close enough fires the pulse;
        // reachedThreshold stays set until the hand leaves the zone.
        if (targetActive) {
            if (targetRange > maxProgress) {
                maxProgress = targetRange
            }
            // Moving away means growing by more than 1 px since the previous draw.
            if (!reachedThreshold && lastDistance >= 0 && u > lastDistance + retractionThreshold) {
                // Example: with radius 50, the distance must have dropped to 250 px or less during
                // this pass.
                if (maxProgress >= minProgressForPulse) {
                    reachedThreshold = true
                    pulsing = true
                    pulseStartTime = SystemClock.uptimeMillis()
                    pulseHaptic()
                    if (!frameCallbackPosted && isAttachedToWindow) {
                        frameCallbackPosted = true
                        Choreographer.getInstance().postFrameCallback(frameCallback)
                    }
                }
            }
            lastDistance = u
        } else {
            // Leaving the zone or full overlap starts a new pass.
            reachedThreshold = false
            maxProgress = 0.0
            lastDistance = -1.0
        }

        // Line alpha: fades as the circles get close and beyond 2.5× the tracking zone.
        val minEggTaper = 0.85f
        val maxEggEggDistance = showRadius * 2.5
        val minEggDistance = showRadius
        // Taper is 1 up to the zone edge and 0 from 2.5× it. Example: radius 50 means 300..750 px,
        // and u = 525 gives 0.5. Inside the zone, lineAlpha = (1 − ratio) × 0.85.
        val eggDistanceTaper = if (u >= maxEggEggDistance) 0.0 else if (u <= minEggDistance) 1.0 else (maxEggEggDistance - u) / (maxEggEggDistance - minEggDistance)
        var lineAlpha = (1f - targetRange.toFloat()) * (eggDistanceTaper.toFloat() * minEggTaper)

        if (lineAlpha > .02f) {
            // DashPathEffect reads the intervals as on, off, so the drawn segment is radius × 0.32
            // and the gap is radius × 0.30.
            val dashLen = radius * .32f
            val dashGap = radius * .30f
            val scrollCycle = dashLen + dashGap
            // Dash phase scrolls 30 px per second, wrapped to one dash cycle.
            val now = SystemClock.uptimeMillis()
            // The modulo keeps the value small before the float conversion. Example: radius 50
            // gives a 31 px cycle, and 1.5 s gives 45 px, which wraps to 14.
            val scrollOffset = -(((now % 100_000L).toFloat() / 1000f * 30f) % scrollCycle)

            linePaint.color = fillPaint.color
            linePaint.alpha = (lineAlpha * 255f).toInt().coerceIn(0, 255)
            linePaint.strokeWidth = max(3f, radius * .13f)
            linePaint.pathEffect = DashPathEffect(floatArrayOf(dashLen, dashGap), scrollOffset)
            canvas.drawLine(startX, startY, endX, endY, linePaint)
        }

        // While the line is clearly visible, a ring expands and fades around the end circle.
        // ringVisible keeps the frame callback running while the ring animates.
        val ringActive = lineAlpha > .05f
        ringVisible = ringActive

        if (ringActive) {
            val period = 1100L
            val now = SystemClock.uptimeMillis()
            // The ring grows from radius to 2.8 × radius while its alpha drops from 0.6 to 0 every
            // 1.1 s.
            val t = (now % period).toFloat() / period.toFloat()   // 0 → 1 linear
            val ringR = radius + radius * 1.8f * t
            ringPaint.color = fillPaint.color
            ringPaint.alpha = ((1f - t) * .6f * 255f).toInt().coerceIn(0, 255)
            ringPaint.strokeWidth = max(1.5f, radius * .12f)
            canvas.drawCircle(endX, endY, ringR, ringPaint)
            // Keep the draw loop ticking while the ring animates outward.
            if (!frameCallbackPosted && isAttachedToWindow) {
                frameCallbackPosted = true
                Choreographer.getInstance().postFrameCallback(frameCallback)
            }
        }

        val shape = if (!pulsing) {
            1f
        } else {
            val elapsed = (SystemClock.uptimeMillis() - pulseStartTime).toDouble()
            val progress = elapsed / pulseDurationMs
            if (progress <= 0.0 || progress >= 1.0) 1f
            else (1.0 + .22 * sin(PI * progress)).toFloat()
        }
        val scaledR = radius * shape
        val innerDotRadius = radius * ratio * shape

        // Circles first, then the bridge, then the inner dots, so the dots sit on top.
        canvas.drawCircle(startX, startY, scaledR, fillPaint)
        canvas.drawCircle(endX, endY, scaledR, fillPaint)

        // Curved bridge between the two circles while they are within the tracking zone.
        handPath.reset()
        val deltaX = endX - startX
        val deltaY = endY - startY
        val dist = hypot(deltaX.toDouble(), deltaY.toDouble())
        val showAt = scaledR + scaledR
        // Both circles share scaledR, so this is 0 and capAngle is always π/2.
        val overlapRadius = scaledR - scaledR
        val maxEggRadius = 3.0 * (scaledR + scaledR)
        val maxEggOverlapRatio = 0.5
        // 0 from 6 × scaledR outward, rising to 0.5 at 2 × scaledR. Example: scaledR 50 and dist
        // 200 give (300 − 200) / 200 × 0.5 = 0.25.
        val radial = if (dist <= .0001 || dist >= maxEggRadius || dist <= abs(overlapRadius)) 0.0 else ((maxEggRadius - dist) / (maxEggRadius - showAt)).coerceIn(0.0, 1.0) * maxEggOverlapRatio
        val shouldDraw = radial > .0001
        if (shouldDraw) {
            // Law-of-cosines angle of the intersection points when the circles overlap. With equal
            // radii it is acos(dist / 2r); dist = r gives π/3.
            val alpha = if (dist < showAt) acos(((dist * dist + scaledR * scaledR - scaledR * scaledR) / (2 * scaledR * dist)).coerceIn(-1.0, 1.0)) else 0.0
            val beta = if (dist < showAt) acos(((dist * dist + scaledR * scaledR - scaledR * scaledR) / (2 * scaledR * dist)).coerceIn(-1.0, 1.0)) else 0.0
            val smallPhi = atan2(deltaY.toDouble(), deltaX.toDouble())
            val capAngle = acos((overlapRadius / dist).coerceIn(-1.0, 1.0))
            // Attachment angles move from the intersection angle toward the cap angle as radial
            // grows.
            val thetaAStart = smallPhi + alpha + (capAngle - alpha) * radial
            val thetaAEnd = smallPhi - alpha - (capAngle - alpha) * radial
            val thetaBLeft = smallPhi + PI - beta - (PI - beta - capAngle) * radial
            val thetaBRight = smallPhi - PI + beta + (PI - beta - capAngle) * radial
            val aLeftX = startX + scaledR * cos(thetaAStart).toFloat()
            val aLeftY = startY + scaledR * sin(thetaAStart).toFloat()
            val aRightX = startX + scaledR * cos(thetaAEnd).toFloat()
            val aRightY = startY + scaledR * sin(thetaAEnd).toFloat()
            val bLeftX = endX + scaledR * cos(thetaBLeft).toFloat()
            val bLeftY = endY + scaledR * sin(thetaBLeft).toFloat()
            val bRightX = endX + scaledR * cos(thetaBRight).toFloat()
            val bRightY = endY + scaledR * sin(thetaBRight).toFloat()
            // Handle length is capped by radial and by the left chord relative to 2 × scaledR.
            val handleMultiplier = min(radial * 2.4, hypot((aLeftX - bLeftX).toDouble(), (aLeftY - bLeftY).toDouble()) / showAt)
            // Equals min(1, dist / scaledR), so handles shrink once the centers are closer than
            // one radius.
            val handleTightening = min(1.0, dist * 2 / showAt)
            val scale = (scaledR * (handleTightening * handleMultiplier)).toFloat()

            // Outline: curve along one side, straight across the end circle, curve back along the
            // other side, then close.
            handPath.moveTo(aLeftX, aLeftY)
            handPath.cubicTo(
                aLeftX + scale * cos(thetaAStart - PI / 2).toFloat(),
                aLeftY + scale * sin(thetaAStart - PI / 2).toFloat(),
                bLeftX + scale * cos(thetaBLeft + PI / 2).toFloat(),
                bLeftY + scale * sin(thetaBLeft + PI / 2).toFloat(),
                bLeftX, bLeftY
            )
            handPath.lineTo(bRightX, bRightY)
            handPath.cubicTo(
                bRightX + scale * cos(thetaBRight - PI / 2).toFloat(),
                bRightY + scale * sin(thetaBRight - PI / 2).toFloat(),
                aRightX + scale * cos(thetaAEnd + PI / 2).toFloat(),
                aRightY + scale * sin(thetaAEnd + PI / 2).toFloat(),
                aRightX, aRightY
            )
            handPath.close()
            canvas.drawPath(handPath, fillPaint)
        }

        canvas.drawCircle(startX, startY, innerDotRadius, dotPaint)
        canvas.drawCircle(endX, endY, innerDotRadius, dotPaint)
    }

    /**
     * Fire the same haptic feedback twice, 70 ms apart: CONFIRM on API 30+, LONG_PRESS before.
     */
    private fun pulseHaptic() {
        val first = if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS
        performHapticFeedback(first)
        // The second pulse is posted on the view and runs 70 ms later.
        postDelayed({ performHapticFeedback(first) }, 70L)
    }
}
