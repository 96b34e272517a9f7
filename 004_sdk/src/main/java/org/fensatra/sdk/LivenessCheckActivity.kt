/*
 * Runs a liveness scan screen on top of ScanActivity and keeps one timeout pending at a time: a
 * 30-second network-phase timer armed at creation and re-armed when scanning stops outside a
 * phase, or a 10-second scan-phase timer armed by onScanStarted. phaseStartMillis ties the timer,
 * the progress bar and onResume together: nonzero means a scan phase is running, and the bar's
 * 10-second linear fill resumes from the elapsed fraction. createSessionAsync uses a cached or
 * freshly fetched telemetry flag to decide whether to open a liveness session, and onResult
 * reports one outcome for that session in the background. A flashlight button, placed above the
 * scrim by updateFlashlightMargin, toggles the torch, and the torch state is pushed to the camera
 * helper again on every resume.
 */
package org.fensatra.sdk

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.fensatra.sdk.internal.AuthCallbackHolder
import org.fensatra.sdk.internal.DisplayUtils
import org.fensatra.sdk.internal.ErrorCode
import org.fensatra.sdk.internal.ErrorFactory
import org.fensatra.sdk.internal.LivenessApi
import org.fensatra.sdk.internal.LivenessCheckProvider
import org.fensatra.sdk.internal.LivenessSession
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.ResultPayload
import org.fensatra.sdk.internal.ScaleRevealLayout
import org.fensatra.sdk.internal.SdkError
import org.fensatra.sdk.internal.Session
import org.fensatra.sdk.internal.SessionExpiryChecker
import org.fensatra.sdk.internal.TelemetryPrefs
import org.fensatra.sdk.internal.VeryResultCallback

/** Liveness camera activity built on [ScanActivity]: adds a scan progress bar, a flashlight
 *  toggle, phase timeouts and liveness-session telemetry. */
class LivenessCheckActivity : ScanActivity(), VeryResultCallback {

    override fun getCompletionCallback(): () -> Boolean = LivenessCheckProvider(this)

    /**
     * Main-looper handler, so onTimeout runs on the UI thread where showSdkError touches views;
     * every arm and cancel uses the same timeoutRunnable, so removeCallbacks clears whichever
     * timeout is pending.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Read once in onCreate; when true, showSdkError skips the base behaviour and opens
     * LivenessErrorActivity.
     */
    private var showError = false
    private val timeoutRunnable: Runnable = Runnable { onTimeout() }

    // Flashlight torch state
    private var flashlightButton: ImageButton? = null
    private var torchOn = false
    /**
     * Set by a button tap or by the automatic torch in onFlashlightTimeout, and never cleared;
     * isCameraReady returns it.
     */
    private var userInteracted = false

    /** Whether this session is currently running with the torch on. */
    internal val isTorchOn: Boolean get() = torchOn

    // Progress bar state.
    private var progressBar: ScaleRevealLayout? = null
    /**
     * Read from elapsedRealtime, so device clock changes do not skew it; onTimeout also uses it to
     * choose between the 10 s and the 30 s label.
     */
    private var phaseStartMillis: Long = 0              // 0 = no active phase
    private var progressAnimator: ObjectAnimator? = null

    /**
     * Fills the bar from fromFraction to full over the part of the 10-second phase still left,
     * e.g. 0.25 gives 7500 ms of linear animation from scaleX 0.25 to 1.
     */
    private fun animateProgress(bar: ScaleRevealLayout, fromFraction: Float) {
        // Cancels any earlier animator so that two animators never drive the same scaleX.
        progressAnimator?.cancel()

        val remainingMs = ((1f - fromFraction) * 10000L).toLong().coerceAtLeast(0L)
        bar.setScaleFraction(fromFraction)

        // Nothing is left to animate, so the bar is snapped to full and no new animator is
        // created.
        if (remainingMs == 0L) {
            bar.setScaleFraction(1f)
            return
        }

        progressAnimator = ObjectAnimator.ofFloat(bar.scaleView, View.SCALE_X, fromFraction, 1f).apply {
            duration = remainingMs
            interpolator = LinearInterpolator()
            start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to false, which keeps the base class's error handling.
        showError = intent.getBooleanExtra("show_error", false)
        // Network-phase timeout, armed as soon as the activity is created.
        timeoutHandler.postDelayed(timeoutRunnable, 30000L)
        addProgressBar()
        addFlashlightButton()
    }

    override fun showSdkError(sdkError: SdkError) {
        if (!showError) {
            super.showSdkError(sdkError)
            return
        }

        // Deliver error to host before showing error UI
        val errorResult = VeryResult("error", "", null, sdkError.codeValue, sdkError.message)
        // The result goes to onResult before the screen changes, so the liveness outcome is
        // submitted first; a throw is logged and swallowed so the error screen still opens.
        // Because resultDelivered is set, any later onResult call is ignored.
        try { onResult(errorResult) } catch (e: Throwable) {
            Logger.error("VerySDK-LivenessTO", "onSDKWillExit threw during showError detour: ${e.message}")
        }

        // The config and the error are passed as extras to the error screen, which then replaces
        // this one.
        val errorIntent = Intent(this, LivenessErrorActivity::class.java).apply {
            putExtra("config", config)
            putExtra("error_code", sdkError.codeValue)
            putExtra("error_message", sdkError.message)
        }
        startActivity(errorIntent)
        finishWithResult()
    }

    private fun onTimeout() {
        if (isFinishing || isDestroyed) return
        // Guard: skip if result was already delivered
        if (AuthCallbackHolder.get() == null) {
            Logger.info("VerySDK-LivenessTO", "Timeout fired but result already delivered — skipping")
            return
        }
        // For example, if onScanStarted ran and no pause followed, the label is "scan"/10000; if
        // no phase was ever started, or a pause cleared it, the label is "network"/30000, matching
        // the delays posted elsewhere.
        val phase = if (phaseStartMillis > 0) "scan" else "network"
        val timeoutMs = if (phaseStartMillis > 0) 10000L else 30000L
        Logger.warn("VerySDK-LivenessTO", "Liveness $phase phase timed out after ${timeoutMs}ms — delivering 6107")
        showSdkError(ErrorFactory.buildError(this, ErrorCode.LIVENESS_TIMEOUT))
    }

    /**
     * Only cancels the timer; a new one is armed later by onScanStarted (10 s) or onScanStopped
     * (30 s).
     */
    override fun onScanResumed() {
        timeoutHandler.removeCallbacks(timeoutRunnable)
    }

    override fun onScanStopped() {
        if (isFinishing || isDestroyed) return
        // While a scan phase is active, its 10-second timer is left running.
        if (phaseStartMillis == 0L) {
            // No scan phase active — re-arm the network timeout
            timeoutHandler.removeCallbacks(timeoutRunnable)
            timeoutHandler.postDelayed(timeoutRunnable, 30000L)
        }
    }

    override fun onScanStarted() {
        if (isFinishing || isDestroyed) return
        // Replaces any pending network timer, so the 30-second and the 10-second timeouts are
        // never pending together.
        timeoutHandler.removeCallbacks(timeoutRunnable)
        timeoutHandler.postDelayed(timeoutRunnable, 10000L)

        // Start phase progress bar
        phaseStartMillis = SystemClock.elapsedRealtime()
        // Skipped when addProgressBar has not created the bar; otherwise the bar is reset to empty
        // and animated over the full 10 seconds.
        progressBar?.let { bar ->
            bar.setScaleFraction(0f)
            bar.visibility = View.VISIBLE
            animateProgress(bar, 0f)
        }
    }

    /**
     * Clearing phaseStartMillis makes a later onScanStopped re-arm the network timer and stops
     * onResume from restarting the bar.
     */
    override fun onScanPaused() {
        // Stop the timer and the progress animation, and hide the bar.
        timeoutHandler.removeCallbacks(timeoutRunnable)
        progressAnimator?.cancel()
        progressAnimator = null
        progressBar?.visibility = View.INVISIBLE
        phaseStartMillis = 0       // no active phase
    }

    override fun onResume() {
        super.onResume()
        // The cast is to a nullable type, so with no camera helper nothing happens and torchOn
        // alone records the state.
        if (torchOn) {
            (cameraHelper as CameraPreviewHelper?)?.reapplyTorch()
        } else {
            // Make sure the torch is off when it was not turned on
            (cameraHelper as CameraPreviewHelper?)?.disableTorch()
        }

        // Resume the progress animation from the elapsed fraction of the scan phase.
        val alreadyRunning = progressAnimator?.isRunning == true
        // For example, a phase started 4000 ms ago gives fraction 0.4 and a 6000 ms animation;
        // after 10 s or more the fraction is clamped to 1 and the bar snaps to full.
        // alreadyRunning stops a running animation from being restarted.
        if (phaseStartMillis > 0 && !alreadyRunning) {
            progressBar?.let { bar ->
                val elapsed = (SystemClock.elapsedRealtime() - phaseStartMillis).toFloat()
                val fraction = (elapsed / 10000L).coerceIn(0f, 1f)
                animateProgress(bar, fraction)
            }
        }
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so that no timeout or animation outlives the activity;
        // onTimeout also checks isDestroyed.
        timeoutHandler.removeCallbacks(timeoutRunnable)
        progressAnimator?.cancel()
        progressAnimator = null
        super.onDestroy()
    }

    /** Create a liveness session and build the [Session] from it, or fall back to the default
     *  session when telemetry is disabled. */
    override suspend fun createSessionAsync(): Session? {
        // This runs as a suspend function, so every UI call below is wrapped in
        // withContext(Dispatchers.Main).
        val sdkKey = config?.sdkKey
        if (sdkKey.isNullOrBlank()) {
            Logger.warn("VerySDK-LivenessTO", "Liveness SDK key missing on the launch intent")
            withContext(Dispatchers.Main) {
                showSdkError(SdkError(ErrorCode.SDK_INTEGRATION_ERROR, "No sdk key found in launch intent"))
            }
            // A null return means no session was created; the error has already been shown.
            return null
        }

        // Read cached telemetry preference. If absent, fetch /config inline
        // so we know the correct value before creating a session.
        val sendTelemetry = TelemetryPrefs.getTelemetryEnabled(this, sdkKey)?.also {
            Logger.info("VerySDK-LivenessTO", "createLivenessSession: cached sendTelemetry=$it")
        } ?: run {
            Logger.info("VerySDK-LivenessTO", "createLivenessSession: no cache, fetching /config inline")
            val configResult = LivenessApi.fetchSessionStatus(sdkKey)
            // A missing sendTelemetry value defaults to true. A value the server gave is cached so
            // later launches skip the inline /config fetch; after a failed fetch it is asked again.
            val value = configResult.data?.sendTelemetry ?: true
            if (configResult.data != null) TelemetryPrefs.setTelemetryEnabled(this, sdkKey, value)
            Logger.info("VerySDK-LivenessTO", "createLivenessSession: /config returned sendTelemetry=$value, cached")
            value
        }

        // With telemetry off, no liveness session is stored, so session stays null and onResult
        // returns without submitting anything.
        if (!sendTelemetry) {
            Logger.info("VerySDK-LivenessTO", "sendTelemetry=false — skipping liveness-sessions API")
            // The start time is still recorded before the base class builds the default session.
            sessionStartMillis = System.currentTimeMillis()
            return super.createSessionAsync()
        }

        val result = LivenessApi.fetchSessionResult(sdkKey)
        result.data?.let { liveness ->
            session = liveness
            sessionStartMillis = System.currentTimeMillis()
            // The liveness session is stored in session, so onResult can later submit against it;
            // its TTL is turned into an absolute expiry timestamp.
            return Session(
                appId = liveness.sessionId,
                nonce = liveness.nonce,
                expiresAt = formatExpiry(liveness.ttlSeconds),
                pageType = "verification",
                customId = "",
            )
        }

        // The error can be null; in that case no error UI is shown and null is still returned.
        val sdkError = result.error
        Logger.warn("VerySDK-LivenessTO", "createSession failed: ${sdkError?.message}")
        withContext(Dispatchers.Main) {
            if (sdkError != null) showSdkError(sdkError)
        }
        return null
    }

    /**
     * For example, a TTL of 300 gives now + 300000 ms; a negative TTL is clamped to 0, so the
     * session expires at the current time.
     */
    private fun formatExpiry(ttlSeconds: Int): String {
        val expiresAt = System.currentTimeMillis() + (ttlSeconds.coerceAtLeast(0) * 1000L)
        return SessionExpiryChecker.formatTimestamp(expiresAt)
    }

    /**
     * Set only on the successful liveness-session path of createSessionAsync.
     */
    private var session: LivenessSession? = null
    private var sessionStartMillis: Long = 0
    /**
     * Makes onResult run only once, whether it is called directly or through the showError path.
     */
    private var resultDelivered = false

    override fun onResult(result: VeryResult) {
        if (resultDelivered) return
        // The flag is set before the session and key checks, so after the first call every later
        // call returns here even if nothing was submitted.
        resultDelivered = true
        val liveSession = session ?: return
        val sdkKey = config?.sdkKey ?: return
        val passed = result.code == "success"
        // If no start time was recorded, the duration is reported as 0.
        val durationMs = if (sessionStartMillis > 0) System.currentTimeMillis() - sessionStartMillis else 0L
        val payload = ResultPayload(
            passed = passed,
            mode = modeName(livenessMode),
            durationMs = durationMs,
            errorCode = mapErrorCode(passed, result.error),
        )
        // Submit the liveness result in the background
        GlobalScope.launch(Dispatchers.IO + SupervisorJob()) {
            // GlobalScope is not cancelled when the activity finishes, so the upload can complete
            // after finishWithResult; SupervisorJob keeps a failure from cancelling a parent job.
            LivenessApi.submitResult(liveSession, sdkKey, payload)
        }
    }

    /**
     * A pass always maps to "none"; otherwise, for example, the LIVENESS_TIMEOUT code maps to
     * "timeout", and a null or unlisted code maps to "unknown".
     */
    private fun mapErrorCode(passed: Boolean, errorCode: String?): String {
        if (passed) return "none"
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
     * Only 1 maps to "gesture"; every other value reports "touch".
     */
    private fun modeName(mode: Int): String =
        if (mode == 1) "gesture" else "touch"

    private fun addProgressBar() {
        val density = resources.displayMetrics.density
        // The bar is 2 dp high, e.g. 6 px at density 3.
        val targetHeightPx = (2 * density).toInt()

        val bar = ScaleRevealLayout(this).apply {
            fillDrawable.color = authTheme.primaryColor
            bgDrawable.color = authTheme.secondaryColor
            // Rounded ends
            val radius = density * 2f
            bgDrawable.cornerRadius = radius
            fillDrawable.cornerRadius = radius
            visibility = View.INVISIBLE
        }
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, targetHeightPx).apply {
            gravity = Gravity.TOP
            // If no overlay margin is known yet, a fallback from DisplayUtils is used;
            // setOverlayTopMarginValue moves the bar once the scrim height is reported.
            topMargin = if (overlayTopMargin > 0) overlayTopMargin else DisplayUtils.percentHeight(100, this@LivenessCheckActivity)
        }
        previewContainer.addView(bar, lp)
        progressBar = bar
    }

    override fun setOverlayTopMarginValue(scrimHeightPx: Int) {
        super.setOverlayTopMarginValue(scrimHeightPx)
        // Keep the progress bar at the top edge of the overlay
        val bar = progressBar ?: return
        val params = bar.layoutParams as? FrameLayout.LayoutParams ?: return
        // layoutParams are reassigned only when the margin changes, which avoids needless layout
        // passes on repeated reports.
        if (params.topMargin != scrimHeightPx) {
            params.topMargin = scrimHeightPx
            bar.layoutParams = params
        }
    }

    private fun addFlashlightButton() {
        val density = resources.displayMetrics.density
        // At density 2, the button is 120 px with 28 px padding, a 32 px end margin and a 48 px
        // extra bottom offset.
        val sizePx = (60 * density).toInt()
        val paddingPx = (14 * density).toInt()
        val marginPx = (16 * density).toInt()     // Flashlight offset
        val bottomOffsetPx = (24 * density).toInt()

        // Build button via a plain ImageButton with a circular GradientDrawable background.
        val circle = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
        }
        val button = ImageButton(this).apply {
            background = circle
            // Icon from assets, tinted with the theme colour.
            val iconBitmap = try {
                // use closes the asset stream; if the asset is missing or fails to decode, the
                // value is null and the button is shown without an icon.
                assets.open("flashlight.png").use { BitmapFactory.decodeStream(it) }
            } catch (t: Throwable) {
                Logger.error("VerySDK-LivenessTO", "flashlight.png missing from assets: ${t.message}")
                null
            }
            iconBitmap?.let { setImageBitmap(it) }
            setColorFilter(authTheme.tintColor(), PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            setOnClickListener { toggleFlashlight() }
            contentDescription = "Toggle flashlight"
            // Circular clipping on the background drawable
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
            visibility = View.INVISIBLE     // Shown once the scrim height is known
        }

        val lp = FrameLayout.LayoutParams(sizePx, sizePx).apply {
            // Bottom end corner, above the bottom inset; updateFlashlightMargin moves it above the scrim.
            gravity = Gravity.BOTTOM or Gravity.END
            marginEnd = marginPx
            // Starts at the bottom inset plus the offset; updateFlashlightMargin later replaces
            // this with the scrim height plus 24 dp.
            bottomMargin = bottomInset + bottomOffsetPx
        }

        previewContainer.addView(button, lp)
        flashlightButton = button
        // Gives the circle its first colour and elevation while torchOn is still false.
        updateFlashlightTint()
    }

    /** Apply the current theme, tinting the flashlight button background. */
    private fun updateFlashlightTint() {
        val button = flashlightButton ?: return
        val circle = button.background as? GradientDrawable ?: return
        val density = resources.displayMetrics.density
        // Background colour, elevation and shadow are all derived from torchOn, so this must be
        // called after every change to it.
        circle.setColor(if (torchOn) authTheme.torchOnColor else authTheme.primaryColor)
        // Raised higher while the torch is on.
        button.elevation = (if (torchOn) 10f else 6f) * density
        // The outline shadow colour setters need API 28 (P); older devices keep the default
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val shadowColor = if (torchOn) authTheme.torchOnShadowColor else Color.BLACK
            button.outlineSpotShadowColor = shadowColor
            button.outlineAmbientShadowColor = shadowColor
        }
    }

    /** Whether the user has used the flashlight button or the torch was turned on automatically. */
    override fun isCameraReady(): Boolean = userInteracted

    /**
     * Always eligible, with no conditions.
     */
    override fun isLivenessHintEligible(): Boolean = true

    /**
     * The flag and the button look change even when there is no camera helper; onResume later
     * pushes torchOn to the helper.
     */
    private fun toggleFlashlight() {
        userInteracted = true
        torchOn = !torchOn
        updateFlashlightTint()
        val helper = cameraHelper as CameraPreviewHelper? ?: return
        if (torchOn) {
            helper.enableTorch()
        } else {
            helper.disableTorch()
        }
    }

    override fun updateFlashlightMargin(scrimHeightPx: Int) {
        super.updateFlashlightMargin(scrimHeightPx)
        val button = flashlightButton ?: return
        val params = button.layoutParams as? FrameLayout.LayoutParams ?: return
        val density = resources.displayMetrics.density
        // Slightly offset up from scrim area
        val flashlightButtonMargin = (24 * density).toInt()
        // For example, a scrim of 300 px at density 3 gives a bottom margin of 72 + 300 = 372 px.
        val desiredBottom = flashlightButtonMargin + scrimHeightPx
        if (params.bottomMargin != desiredBottom) {
            params.bottomMargin = desiredBottom
            button.layoutParams = params
        }
        // Stay hidden until the scrim is laid out
        if (scrimHeightPx > 0 && button.visibility != View.VISIBLE) {
            // Shown only once a positive scrim height arrives, and never hidden again here.
            button.visibility = View.VISIBLE
        }
    }

    /**
     * userInteracted is set before the torchOn check, so isCameraReady becomes true even if the
     * user had already turned the torch on.
     */
    override fun onFlashlightTimeout() {
        // Auto-enable torch if it is not on yet
        userInteracted = true
        if (torchOn) return
        torchOn = true
        updateFlashlightTint()
        val helper = cameraHelper as CameraPreviewHelper? ?: return
        helper.enableTorch()
    }
}
