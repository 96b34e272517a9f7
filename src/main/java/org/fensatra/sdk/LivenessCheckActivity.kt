package org.fensatra.sdk

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.fensatra.liveness.VeryLivenessMode
import org.fensatra.sdk.internal.ErrorCode
import org.fensatra.sdk.internal.ErrorFactory
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.ScanSession
import org.fensatra.sdk.internal.SdkError

/**
 * Liveness check screen. The boolean extra [EXTRA_SHOW_ERROR] routes SDK errors
 * to LivenessErrorActivity instead of the default error handling.
 */
internal class LivenessCheckActivity : ScanActivity(), SdkEventListener {

    private val timeoutHandler = Handler(Looper.getMainLooper())
    private val timeoutRunnable = Runnable { onLivenessTimeout() }
    private var showErrorPage: Boolean = false

    // Torch state driven by the flashlight toggle.
    private var torchOn: Boolean = false
    private var flashlightButton: ImageButton? = null

    /**
     * Thin bar pinned to the top of previewContainer visualising the scan
     * timeout. Hidden during the network phase; animated during the scan phase.
     */
    private var timeoutProgressBar: ScaleBarView? = null
    private var timeoutStartedAtMs: Long = 0L
    /** Active animator for the fill bar so it can be cancelled or restarted. */
    private var progressAnimator: android.animation.ValueAnimator? = null

    /**
     * Start a ValueAnimator that smoothly scales the fill bar from [fromFraction]
     * to full width over the remaining timeout duration.
     */
    private fun startProgressAnimator(bar: ScaleBarView, fromFraction: Float) {
        progressAnimator?.cancel()
        // The remaining share of the scan window, e.g. fromFraction 0.25 gives 0.75 × 10000 = 7500
        // ms of animation.
        val remainingMs = ((1f - fromFraction) * scanTimeoutMs).toLong().coerceAtLeast(0L)
        bar.setFillScale(fromFraction)
        // With nothing left to animate, the bar is shown full and no new animator is created.
        if (remainingMs == 0L) {
            bar.setFillScale(1f)
            return
        }
        progressAnimator = android.animation.ObjectAnimator.ofFloat(
            bar.fillView, android.view.View.SCALE_X, fromFraction, 1f
        ).apply {
            duration = remainingMs
            interpolator = android.view.animation.LinearInterpolator()
            start()
        }
    }

    private fun onLivenessTimeout() {
        if (isFinishing || isDestroyed) return
        // Skip if the result has already been delivered to the host.
        if (LivenessCallbackRegistry.getCallback() == null) {
            Logger.logDebug(TAG, "Timeout fired but result already delivered — skipping")
            return
        }
        // timeoutStartedAtMs is nonzero only between onScanCaptureWillStart and
        // onScanCaptureDidComplete, so zero means the timeout still pending is the network one.
        val phase = if (timeoutStartedAtMs > 0L) "scan" else "network"
        val ms = if (timeoutStartedAtMs > 0L) scanTimeoutMs else NETWORK_TIMEOUT_MS
        Logger.logError(TAG, "Liveness $phase phase timed out after ${ms}ms — delivering 6107")
        deliverSdkError(ErrorFactory.buildError(this, ErrorCode.LIVENESS_TIMEOUT))
    }

    private var livenessSession: LivenessApi.LivenessSession? = null
    private var scanStartedAtMs: Long = 0L
    private var resultReported: Boolean = false
    private var scanTimeoutMs: Long = SCAN_TIMEOUT_MS

    /**
     * NETWORK_TIMEOUT_MS bounds the session-setup phase; onScanCaptureWillStart
     * re-arms the timeout with SCAN_TIMEOUT_MS for the scan itself.
     */
    companion object {
        const val EXTRA_SHOW_ERROR = "show_error"
        private const val TAG = "VerySDK-LivenessTO"
        private const val NETWORK_TIMEOUT_MS: Long = 30_000L
        private const val SCAN_TIMEOUT_MS: Long = 10_000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showErrorPage = intent.getBooleanExtra(EXTRA_SHOW_ERROR, false)
        // scan_timeout is in seconds; 0 or a negative value keeps the default.
        val hostTimeoutSec = intent.getIntExtra("scan_timeout", 0)
        if (hostTimeoutSec > 0) scanTimeoutMs = hostTimeoutSec * 1000L
        // Arm the network-phase safety timeout. The runnable skips itself
        // if a result already reached the host.
        timeoutHandler.postDelayed(timeoutRunnable, NETWORK_TIMEOUT_MS)
        installTimeoutProgressBar()
        installFlashlightToggle()
    }

    override fun deliverSdkError(sdkError: SdkError) {
        if (!showErrorPage) {
            super.deliverSdkError(sdkError)
            return
        }
        // No user exists on this path, so userId is empty.
        val verySdkResult = VeryResult(
            code = "error",
            userId = "",
            error = sdkError.rawCode,
            errorMessage = sdkError.message
        )
        // The result is reported before leaving; a throw here is only logged so the error page is
        // still shown.
        try {
            onSDKWillExit(verySdkResult)
        } catch (e: Throwable) {
            Logger.logWarning(TAG, "onSDKWillExit threw during showError detour: ${e.message}")
        }
        val intent = android.content.Intent(this, LivenessErrorActivity::class.java).apply {
            putExtra("config", config)
            putExtra("error_code", sdkError.rawCode)
            putExtra("error_message", sdkError.message)
            // Lets Retry start the scan again with the same launch settings.
            this@LivenessCheckActivity.intent.extras?.let { putExtra("relaunch_extras", it) }
        }
        startActivity(intent)
        // Finish as internal navigation so the swap to the error page
        // isn't treated as the user leaving the SDK.
        finishForInternalNavigation()
    }

    /** Clears network timeout, starts scan timeout, and shows + starts timeout progress bar. */
    override fun onScanCaptureWillStart() {
        super.onScanCaptureWillStart()
        // Once finishing, the scan timeout is not re-armed.
        if (isFinishing || isDestroyed) return
        // Only one timeout is ever pending: the 30 s network timeout is dropped before the 10 s
        // scan timeout is posted.
        timeoutHandler.removeCallbacks(timeoutRunnable)
        timeoutHandler.postDelayed(timeoutRunnable, scanTimeoutMs)
        // elapsedRealtime is used because onResume measures elapsed scan time from this value, and
        // it does not jump with wall-clock changes.
        timeoutStartedAtMs = android.os.SystemClock.elapsedRealtime()
        timeoutProgressBar?.let { bar ->
            bar.setFillScale(0f)
            bar.visibility = android.view.View.VISIBLE
            startProgressAnimator(bar, 0f)
        }
    }

    /** Cancel scan timeout and hide the timeout progress bar. */
    override fun onScanCaptureDidComplete() {
        super.onScanCaptureDidComplete()
        timeoutHandler.removeCallbacks(timeoutRunnable)
        progressAnimator?.cancel()
        progressAnimator = null
        timeoutProgressBar?.visibility = android.view.View.INVISIBLE
        // Resetting to zero returns to the non-scan state that onLivenessTimeout and onResume
        // check.
        timeoutStartedAtMs = 0L
    }

    override fun onResume() {
        super.onResume()
        // Re-apply our torch state to the camera after resume, and when the camera binds.
        cameraPreviewHelper?.setTorchCondition { torchOn }
        if (torchOn) cameraPreviewHelper?.torchOn() else cameraPreviewHelper?.torchOff()

        // If the animator is no longer running during the scan phase, restart
        // it from the elapsed fraction so the bar reflects the time that passed.
        val animator = progressAnimator
        val bar = timeoutProgressBar
        // Restarts only during the scan phase, and only when no animator is running.
        if (timeoutStartedAtMs > 0L &&
            (animator == null || !animator.isRunning) &&
            bar != null
        ) {
            val elapsed = android.os.SystemClock.elapsedRealtime() - timeoutStartedAtMs
            // For example, 4000 ms elapsed gives 0.4, so the bar animates the last 6000 ms; past
            // 10 s it clamps to 1 and the bar is simply shown full.
            val fraction = (elapsed.toFloat() / scanTimeoutMs).coerceIn(0f, 1f)
            startProgressAnimator(bar, fraction)
        }
    }

    override fun onDestroy() {
        // The handler lives on the main looper, so a pending timeout would otherwise still fire
        // after this activity is gone.
        timeoutHandler.removeCallbacks(timeoutRunnable)
        progressAnimator?.cancel()
        progressAnimator = null
        super.onDestroy()
    }

    /**
     * Pin a thin theme-tinted progress bar to the top of previewContainer.
     *
     * Hidden by default — visibility is driven by onScanCaptureWillStart
     * (show) and onScanCaptureDidComplete (hide).
     */
    private fun installTimeoutProgressBar() {
        val density = resources.displayMetrics.density
        // toInt truncates, e.g. density 2.625 gives 5 px.
        val barHeight = (2 * density).toInt() // 2dp

        // Use ScaleBarView so we can drive fill progress via ValueAnimator
        val bar = ScaleBarView(this).apply {
            fillBackground.setColor(authTheme.continueButtonBackgroundColor)
            trackBackground.setColor(authTheme.mutedColor)
            trackBackground.cornerRadius = density * 2f
            fillBackground.cornerRadius = density * 2f
            visibility = android.view.View.INVISIBLE // hidden until scan starts
        }
        val barLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, barHeight
        ).apply { gravity = android.view.Gravity.TOP }
        previewContainer.addView(bar, barLp)
        timeoutProgressBar = bar
    }

    /**
     * Pin a circular flashlight toggle to the bottom-right of
     * previewContainer. Uses the assets/flashlight.png icon, with a
     * theme-tinted background.
     */
    private fun installFlashlightToggle() {
        val density = resources.displayMetrics.density
        val sizePx = (60 * density).toInt()
        val padPx = (14 * density).toInt()
        val marginPx = (16 * density).toInt()
        val bottomMarginPx = (24 * density).toInt()

        val bgCircle = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            // setColor handled by applyTorchVisualState so it tracks torchOn
        }

        val button = ImageButton(this).apply {
            background = bgCircle
            val bitmap = try {
                // A missing or unreadable asset leaves the button without an icon, but it is still
                // installed.
                assets.open("flashlight.png").use { BitmapFactory.decodeStream(it) }
            } catch (e: Throwable) {
                Logger.logWarning(TAG, "flashlight.png missing from assets: ${e.message}")
                null
            }
            if (bitmap != null) setImageBitmap(bitmap)
            // Tint the icon with the theme's icon color.
            setColorFilter(authTheme.continueButtonTextColor, android.graphics.PorterDuff.Mode.SRC_IN)
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            setPadding(padPx, padPx, padPx, padPx)
            setOnClickListener { toggleFlashlight() }
            contentDescription = "Toggle flashlight"
            // Clipping to the oval background keeps the button and its shadow circular.
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            clipToOutline = true
        }

        val lp = FrameLayout.LayoutParams(sizePx, sizePx).apply {
            gravity = android.view.Gravity.BOTTOM or android.view.Gravity.END
            marginEnd = marginPx
            bottomMargin = bottomMarginPx
        }
        previewContainer.addView(button, lp)
        flashlightButton = button
        applyTorchVisualState()
    }

    /**
     * Push the current torchOn state to the visible state — bg color,
     * elevation, shadow tint. Called after installing the button and
     * from toggleFlashlight.
     */
    private fun applyTorchVisualState() {
        val button = flashlightButton ?: return
        // A background that is not a GradientDrawable leaves the visual state untouched.
        val bg = button.background as? android.graphics.drawable.GradientDrawable ?: return
        val density = resources.displayMetrics.density
        bg.setColor(if (torchOn) authTheme.flashlightOnBackgroundColor else authTheme.continueButtonBackgroundColor)
        // Raise the button higher while the torch is on.
        button.elevation = if (torchOn) 10f * density else 6f * density
        // API 28+: tint both the spot and the ambient shadow to match the
        // torch state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val shadowColor = if (torchOn) authTheme.flashlightOnGlowColor else Color.BLACK
            button.outlineSpotShadowColor = shadowColor
            button.outlineAmbientShadowColor = shadowColor
        }
    }

    private fun toggleFlashlight() {
        // The flag flips first because applyTorchVisualState reads torchOn.
        torchOn = !torchOn
        applyTorchVisualState()
        // Drive the camera torch to match.
        if (torchOn) cameraPreviewHelper?.torchOn()
        else cameraPreviewHelper?.torchOff()
    }

    override suspend fun createLivenessSession(): ScanSession? {
        val sdkKey = config?.sdkKey
        if (sdkKey.isNullOrBlank()) {
            Logger.logError(TAG, "Liveness SDK key missing on the launch intent")
            withContext(Dispatchers.Main) {
                // deliverSdkError starts an activity and finishes this one, so it runs on the main
                // thread.
                deliverSdkError(ErrorFactory.buildError(this@LivenessCheckActivity, ErrorCode.SDK_API_KEY_INVALID))
            }
            return null
        }

        // Check cache first
        val cachedTelemetry = app.error.TelemetryPrefs.getSendTelemetry(this, sdkKey)
        // The cache is keyed by sdkKey; null means no value has been stored for it yet.
        val sendTelemetry = if (cachedTelemetry != null) {
            Logger.logDebug(TAG, "createLivenessSession: cached sendTelemetry=$cachedTelemetry")
            cachedTelemetry
        } else {
            Logger.logDebug(TAG, "createLivenessSession: no cache, fetching /config inline")
            val configResult = LivenessApi.getConfig(sdkKey)
            // A failed /config call means telemetry is sent, and that default is cached like a
            // real answer.
            val telemetry = configResult.data?.sendTelemetry ?: true // default to true on error
            app.error.TelemetryPrefs.setSendTelemetry(this, sdkKey, telemetry)
            Logger.logDebug(TAG, "createLivenessSession: /config returned sendTelemetry=$telemetry, cached")
            telemetry
        }

        // livenessSession stays null here, so onSDKWillExit submits no result for this run.
        if (!sendTelemetry) {
            Logger.logDebug(TAG, "sendTelemetry=false — skipping liveness-sessions API")
            scanStartedAtMs = System.currentTimeMillis()
            return super.createLivenessSession()
        }

        val result = LivenessApi.createSession(sdkKey)
        val session = result.data
        if (session != null) {
            livenessSession = session
            // Wall-clock start time, used only for durationMs in the result payload.
            scanStartedAtMs = System.currentTimeMillis()
            return ScanSession(
                sessionId = session.sessionId,
                nonce = session.nonce,
                nonceExpiresAt = nonceExpiryString(session.ttlSeconds),
            )
        }

        val err = result.error
        Logger.logError(TAG, "createSession failed: ${err?.message}")
        withContext(Dispatchers.Main) {
            // Without an error object, code 0 and a fallback message are used.
            val sdkError = ErrorFactory.buildErrorFromCode(
                this@LivenessCheckActivity,
                err?.code ?: 0,
                err?.message ?: "Failed to create liveness session",
                null,
            )
            deliverSdkError(sdkError)
        }
        return null
    }

    override fun onSDKWillExit(result: VeryResult) {
        // The flag is set before the other early returns, so only the first exit call can report,
        // even if it had nothing to submit.
        if (resultReported) return
        resultReported = true
        // No session means telemetry was off or session creation failed, and nothing is submitted.
        val session = livenessSession ?: return
        val sdkKey = config?.sdkKey ?: return

        val success = result.code == "success"
        // Duration is 0 when the start time was never recorded.
        val durationMs = if (scanStartedAtMs > 0L) System.currentTimeMillis() - scanStartedAtMs else 0L
        val payload = LivenessApi.ResultPayload(
            passed = success,
            mode = livenessModeName(livenessMode),
            platform = "android",
            sdkVersion = "1.0.58",
            durationMs = durationMs,
            failureReason = failureReasonFor(success, result.error),
        )

        // Submission runs on the IO dispatcher and is not awaited; failures are only logged, so
        // exiting never waits on it.
        GlobalScope.launch(Dispatchers.IO + SupervisorJob()) {
            try {
                LivenessApi.submitResult(session.sessionId, sdkKey, session.nonce, payload)
            } catch (t: Throwable) {
                Logger.logWarning(TAG, "submitResult threw (ignored): ${t.message}")
            }
        }
    }

    private fun failureReasonFor(success: Boolean, errorCode: String?): String {
        // Success always maps to "none"; null or unlisted error codes map to "unknown".
        if (success) return "none"
        return when (errorCode) {
            ErrorCode.USER_CANCELLED.code -> "user_cancelled"
            ErrorCode.LIVENESS_TIMEOUT.code -> "timeout"
            ErrorCode.CAMERA_PERMISSION_DENIED.code -> "camera_permission_denied"
            ErrorCode.CAPTURE_FAILED.code -> "liveness_failed"
            ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED.code -> "sdk_error"
            else -> "unknown"
        }
    }

    /**
     * Mode 1 is "gesture"; every other value is reported as "touch".
     */
    private fun livenessModeName(mode: Int): String = if (mode == VeryLivenessMode.GESTURE.nativeValue) "gesture" else "touch"

    private fun nonceExpiryString(ttlSeconds: Int): String {
        // A negative TTL is clamped so expiry is now. The Long multiply avoids Int overflow, e.g.
        // ttlSeconds 300 gives now + 300000 ms.
        val expiresAt = System.currentTimeMillis() + (ttlSeconds.coerceAtLeast(0) * 1000L)
        return app.error.IsoDates.formatMillisAsIso(expiresAt)
    }

}
