package org.fensatra.sdk

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.fensatra.sdk.internal.ApiClient
import org.fensatra.sdk.internal.ConfigCache
import org.fensatra.sdk.internal.ConfigPayload
import org.fensatra.sdk.internal.ErrorCode
import org.fensatra.sdk.internal.ErrorFactory
import org.fensatra.sdk.internal.ExitObserver
import org.fensatra.sdk.internal.IsoDates
import org.fensatra.sdk.internal.LivenessSession
import org.fensatra.sdk.internal.LivenessSubmitLambda
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.ProgressBarView
import org.fensatra.sdk.internal.RequestCallback
import org.fensatra.sdk.internal.ResultHolder
import org.fensatra.sdk.internal.SdkError
import org.fensatra.sdk.internal.SessionData
import org.fensatra.sdk.internal.ShowSdkKeyErrorAction
import org.fensatra.sdk.internal.ShowSessionErrorAction

// Liveness scan screen built on ScanActivity. Adds a scan progress bar
// at the bottom of the preview, close and flashlight buttons in the
// toolbar, and separate timeouts for the network and scan phases.
class LivenessCheckActivity : ScanActivity(), ExitObserver {

    /**
     * The getter returns a new lambda, and each call reads cameraOn at the time it is invoked.
     */
    override val completionCallback: (() -> Boolean)
        get() = { cameraOn }
    internal val timeoutHandler = Handler(Looper.getMainLooper())

    /**
     * Clears deadline before firing so a later resumeTimeout does not repost a timeout that has
     * already run.
     */
    private val timeoutRunnable: Runnable = Runnable {
        deadline = 0
        onTimeout()
    }

    // When set, SDK errors open LivenessErrorActivity instead of
    // going through ScanActivity's error handling.
    private var showErrorOnFailure: Boolean = false

    private var timeoutMs: Long = 15_000

    // Toggled by the flashlight button; decides whether the camera
    // preview runs.
    private var cameraOn: Boolean = false

    // Set once the camera has been turned on by the user or the scan.
    private var userInteracted: Boolean = false

    private var flashlightButton: ImageButton? = null

    private var progressBar: ProgressBarView? = null

    // elapsedRealtime when the liveness scan started; 0 while no scan
    // is running.
    private var scanStartTime: Long = 0

    // elapsedRealtime at which the pending timeout fires; 0 when none
    // is pending.
    private var deadline: Long = 0

    // Fills the progress bar while a scan is running.
    private var progressAnimator: ObjectAnimator? = null

    // Set by createSessionAsync; read by onExit to report the outcome.
    private var sessionData: SessionData? = null

    // Wall-clock time at which the session was created. Read by onExit
    // to compute timeToCompleteMs.
    private var sessionStartTime: Long = 0

    // Single-fire guard for the outcome report in onExit.
    private var resultDelivered: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showErrorOnFailure = intent.getBooleanExtra("show_error", false)
        val hostTimeoutSec = intent.getIntExtra("scan_timeout", 0)
        // scan_timeout is in seconds, and 0 or a negative value keeps the 15 s default. For
        // example, 20 gives 20_000 ms. Multiplying by 1000L keeps the product in Long.
        timeoutMs = if (hostTimeoutSec > 0) hostTimeoutSec * 1000L else 15_000
        // Initial timeout for the network phase; replaced by timeoutMs
        // once the scan starts.
        scheduleTimeout(30_000)
        buildUi()
    }

    override fun onSdkError(sdkError: SdkError) {
        if (!showErrorOnFailure) {
            super.onSdkError(sdkError)
            return
        }
        val result = VeryResult("error", "", error = sdkError.code, message = sdkError.message)
        try {
            // The outcome is reported before the error screen opens. A throw here is logged and
            // does not stop the error screen.
            onExit(result)
        } catch (e: Throwable) {
            Logger.e("VerySDK-LivenessTO", "onSDKWillExit threw during showError detour: ${e.message}")
        }
        val errorIntent = Intent(this, LivenessErrorActivity::class.java)
        errorIntent.putExtra("config", config)
        errorIntent.putExtra("error_code", sdkError.code)
        errorIntent.putExtra("error_message", sdkError.message)
        // Forwards the launch intent's extras under relaunch_extras. This is skipped when the
        // intent has no extras.
        intent.extras?.let { errorIntent.putExtra("relaunch_extras", it) }
        startActivity(errorIntent)
        closeScan()
    }

    override suspend fun createSessionAsync(): LivenessSession? {
        val key = config?.sdkKey
        if (key.isNullOrBlank()) {
            Logger.w("VerySDK-LivenessTO", "Liveness SDK key missing on the launch intent")
            withContext(Dispatchers.Main) { ShowSdkKeyErrorAction(this@LivenessCheckActivity) }
            return null
        }
        val send = ConfigCache.getSendTelemetry(this, key)?.also {
            Logger.d("VerySDK-LivenessTO", "createLivenessSession: cached sendTelemetry=$it")
        } ?: run {
            Logger.d("VerySDK-LivenessTO", "createLivenessSession: no cache, fetching /config inline")
            val resp = ApiClient.fetchAsync(key)
            ((resp.body as ConfigPayload?)?.sendTelemetry ?: true).also {
                // Fall back to true when /config fails.
                ConfigCache.setSendTelemetry(this, key, it)
                Logger.d("VerySDK-LivenessTO", "createLivenessSession: /config returned sendTelemetry=$it, cached")
            }
        }
        // No sessionData is set on this path, so onExit returns without reporting an outcome.
        if (!send) {
            Logger.d("VerySDK-LivenessTO", "sendTelemetry=false — skipping liveness-sessions API")
            sessionStartTime = System.currentTimeMillis()
            return super.createSessionAsync()
        }
        val resp = ApiClient.fetchAsync(key)
        val data = resp.body as SessionData?
        if (data != null) {
            sessionData = data
            sessionStartTime = System.currentTimeMillis()
            return LivenessSession(
                sessionId = data.sessionId,
                token = data.token,
                expiry = formatExpiry(data.ttlSeconds),
            )
        }
        val error = resp.error
        Logger.w("VerySDK-LivenessTO", "createSession failed: ${error?.message}")
        withContext(Dispatchers.Main) { ShowSessionErrorAction(this@LivenessCheckActivity, error) }
        return null
    }

    // Stops the pending timeout.
    override fun onResult() {
        timeoutHandler.removeCallbacks(timeoutRunnable)
        deadline = 0
    }

    // Restarts the network-phase timeout when no scan is running.
    override fun onCaptureStopped() {
        if (isFinishing || isDestroyed) return
        // Only the network phase restarts at a full 30 s. A stop during a scan leaves the scan
        // timeout running.
        if (scanStartTime == 0L) {
            scheduleTimeout(30_000)
            return
        }
    }

    // Starts the scan timeout and the progress bar.
    override fun onLivenessStarted() {
        if (isFinishing || isDestroyed) return
        // This replaces the pending network-phase timeout. onTimeout reads scanStartTime > 0 as
        // meaning the scan phase.
        scheduleTimeout(timeoutMs)
        scanStartTime = SystemClock.elapsedRealtime()
        progressBar?.apply { progress = 0f; visibility = View.VISIBLE }
        progressBar?.let { animateScanBar(it, 0f) }
    }
    /**
     * Clears the timeout entirely and resets scanStartTime, so onResume will not restart the bar.
     */
    override fun onLivenessFinished() {
        timeoutHandler.removeCallbacks(timeoutRunnable)
        deadline = 0
        progressAnimator?.cancel()
        progressAnimator = null
        progressBar?.visibility = View.INVISIBLE
        scanStartTime = 0
    }

    override fun onResume() {
        super.onResume()
        // Reposts against the stored deadline, so resuming never extends the total timeout.
        resumeTimeout()
        // Restore the camera state chosen with the flashlight button.
        if (cameraOn) cameraHelper?.resumePreview()
        else cameraHelper?.pausePreview()
        // Restart the bar animation if a scan is in flight and the
        // animator is not running.
        val bar = progressBar
        // The scan's progress is recomputed from elapsed real time. For example, with timeoutMs
        // 15_000 and 6_000 ms elapsed, the fraction is 0.4 and the bar animates for the remaining
        // 9_000 ms.
        if (scanStartTime > 0 && progressAnimator?.isRunning != true && bar != null) {
            val elapsed = SystemClock.elapsedRealtime() - scanStartTime
            val fraction = (elapsed.toFloat() / timeoutMs).coerceIn(0f, 1f)
            animateScanBar(bar, fraction)
        }
    }

    override fun onDestroy() {
        // Stops a pending timeout from running against a destroyed activity.
        timeoutHandler.removeCallbacks(timeoutRunnable)
        progressAnimator?.cancel()
        progressAnimator = null
        super.onDestroy()
    }

    // Reports the liveness outcome once, in the background.
    override fun onExit(result: VeryResult) {
        // The guard is set before the early returns, so a second call never reports, even if the
        // first one had nothing to send.
        if (resultDelivered) return
        resultDelivered = true

        val data = sessionData ?: return
        val key = config?.sdkKey ?: return
        val passed = (result.code == "success")
        // This is 0 when the session start was never recorded.
        val timeToCompleteMs = if (sessionStartTime > 0)
            System.currentTimeMillis() - sessionStartTime else 0L
        val mode = liveModeName(livenessMode)
        val reason = errorCodeToReason(passed, result.error)
        // GlobalScope lets the submit keep running after this activity finishes. SupervisorJob
        // keeps a failure in it from affecting other jobs.
        GlobalScope.launch(Dispatchers.IO + SupervisorJob()) {
            LivenessSubmitLambda(data, key, RequestCallback(passed, mode, timeToCompleteMs, reason))
        }
    }

    override fun updateTorchMargin(scrimHeightPx: Int) {
        // Keep the progress bar above the scrim.
        super.updateTorchMargin(scrimHeightPx)
        val bar = progressBar ?: return
        val barLp = bar.layoutParams as? FrameLayout.LayoutParams ?: return
        // Layout params are reassigned only when the margin changes, which avoids a needless
        // layout pass.
        if (barLp.bottomMargin != scrimHeightPx) {
            barLp.bottomMargin = scrimHeightPx
            bar.layoutParams = barLp
        }
    }

    // Maps an error code to the reason reported for the session.
    private fun errorCodeToReason(passed: Boolean, errorCode: String?): String = when {
        // A pass always reports "none", whatever the error code is.
        passed -> "none"
        errorCode == ErrorCode.USER_CANCELLED.code -> "user_cancelled"
        errorCode == ErrorCode.LIVENESS_TIMEOUT.code -> "timeout"
        errorCode == ErrorCode.CAMERA_PERMISSION_DENIED.code -> "camera_permission_denied"
        errorCode == ErrorCode.CAPTURE_FAILED.code -> "liveness_failed"
        errorCode == ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED.code -> "sdk_error"
        else -> "unknown"
    }

    /**
     * Mode 1 maps to "gesture", and every other value maps to "touch".
     */
    private fun liveModeName(mode: Int): String =
        if (mode == 1) "gesture" else "touch"

    /**
     * A negative ttl is clamped to 0, so the expiry is never in the past. For example, a ttl of
     * 600 gives now + 600_000 ms.
     */
    private fun formatExpiry(ttlSeconds: Int): String =
        IsoDates.format(System.currentTimeMillis() + ttlSeconds.coerceAtLeast(0) * 1000L)

    // MARK: UI scaffolding
    private fun buildUi() {
        val dp = resources.displayMetrics.density

        // 2 dp, which is 6 px at density 3.0.
        val progressHeight = (2 * dp).toInt()

        val bar = ProgressBarView(this).apply {
            trackDrawable.setColor(authTheme.lvTrack)
            fillDrawable.setColor(authTheme.lvAccent)
            fillDrawable.cornerRadius = 2f * dp
            trackDrawable.cornerRadius = 2f * dp
            visibility = View.INVISIBLE
        }
        previewContainer.addView(
            bar,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, progressHeight).apply {
                gravity = Gravity.BOTTOM
                bottomMargin = adjustmentMargin
            },
        )
        progressBar = bar

        val barMargin = (16 * dp).toInt()
        toolbar.navigationIcon = null
        toolbar.setContentInsetsAbsolute(0, 0)
        toolbar.setContentInsetStartWithNavigation(0)
        toolbar.clipChildren = false
        toolbar.clipToPadding = false

        val buttonSize = (40 * dp).toInt()

        // Repeated taps on the close button within a second are ignored.
        var lastCloseClickMs = 0L
        val closeButton = createIconButton(
            dp, "close.png", "Close",
        ) {
            val now = SystemClock.elapsedRealtime()
            // lastCloseClickMs is captured by the listener, so the debounce persists across taps.
            if (now - lastCloseClickMs < 1000) return@createIconButton
            lastCloseClickMs = now
            // Closing goes through onSdkError, so it is reported with the reason "user_cancelled".
            onSdkError(ErrorFactory.create(this, ErrorCode.USER_CANCELLED))
        }
        val closeLp = Toolbar.LayoutParams(buttonSize, buttonSize).apply {
            gravity = Gravity.START or Gravity.TOP
            marginStart = barMargin
        }
        toolbar.addView(closeButton, closeLp)

        val torchButton = createIconButton(
            dp, "flashlight.png", "Toggle flashlight",
        ) { toggleCamera() }
        val torchLp = Toolbar.LayoutParams(buttonSize, buttonSize).apply {
            gravity = Gravity.END or Gravity.TOP
            marginEnd = barMargin
        }
        toolbar.addView(torchButton, torchLp)
        flashlightButton = torchButton
        updateButtonTint()
    }

    private fun createIconButton(
        dp: Float, assetName: String, contentDesc: String, onClick: () -> Unit,
    ): ImageButton {
        return ImageButton(this).apply {
            val bubble = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x66000000)
                // The stroke is at least 1 px. At density 0.75, 1 dp truncates to 0, which is
                // raised to 1.
                setStroke(kotlin.math.max(1, (1.0f * dp).toInt()), 0x2EFFFFFF)
            }
            background = bubble
            // If the asset is missing, the button is left without an image but stays clickable.
            val bmp = try {
                assets.open(assetName).use { BitmapFactory.decodeStream(it) }
            } catch (e: Throwable) {
                Logger.e("VerySDK-LivenessTO", "$assetName missing from assets: ${e.message}")
                null
            }
            if (bmp != null) setImageBitmap(bmp)
            // For the flashlight button, updateButtonTint overwrites this filter.
            setColorFilter(authTheme.iconColor(), android.graphics.PorterDuff.Mode.SRC_IN)
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            val p = (9 * dp).toInt()
            setPadding(p, p, p, p)
            contentDescription = contentDesc
            clipToOutline = true
            setOnClickListener { onClick() }
        }
    }

    private fun toggleCamera() {
        userInteracted = true
        cameraOn = !cameraOn
        updateButtonTint()
        if (cameraOn) cameraHelper?.startPreview()
        else cameraHelper?.pausePreview()
    }

    // Shows the flashlight button white with a black icon while the
    // camera is on, and translucent dark with a white icon otherwise.
    private fun updateButtonTint() {
        val btn = flashlightButton ?: return
        val bg = btn.background as? GradientDrawable ?: return
        if (cameraOn) {
            bg.setColor(0xFFFFFFFF.toInt())
            btn.setColorFilter(0xFF000000.toInt(), android.graphics.PorterDuff.Mode.SRC_IN)
        } else {
            bg.setColor(0x66000000)
            btn.setColorFilter(0xFFFFFFFF.toInt(), android.graphics.PorterDuff.Mode.SRC_IN)
        }
        // The icon is forced back to fully opaque in both states.
        btn.imageAlpha = 0xFF
    }

    // MARK: scan-active progress bar

    // Animates the fill's scaleX from fromFraction to 1 over the
    // remaining scan time.
    private fun animateScanBar(bar: ProgressBarView, fromFraction: Float) {
        progressAnimator?.cancel()

        // With fromFraction 0.4 and timeoutMs 15_000, remaining is 9_000 ms. A fraction of 1 gives
        // 0, which fills the bar at once without an animator.
        val remaining = ((1f - fromFraction) * timeoutMs).toLong().coerceAtLeast(0)
        bar.progress = fromFraction
        if (remaining == 0L) {
            bar.progress = 1f
            return
        }
        // The animation scales fillView on its own rather than updating bar.progress.
        progressAnimator = ObjectAnimator.ofFloat(bar.fillView, View.SCALE_X, fromFraction, 1f).apply {
            duration = remaining
            interpolator = LinearInterpolator()
            start()
        }
    }

    // MARK: Timeout dispatch
    private fun onTimeout() {
        if (isFinishing || isDestroyed) return
        // A null callback means the result was already delivered, so no second error is raised.
        if (ResultHolder.callback == null) {
            Logger.d("VerySDK-LivenessTO", "Timeout fired but result already delivered — skipping")
            return
        }
        val isScanning = scanStartTime > 0
        val phase = if (isScanning) "scan" else "network"
        // This value is used only for the log line, and it mirrors the delay that was scheduled
        // for each phase.
        val ms = if (isScanning) timeoutMs else 30_000L
        Logger.w("VerySDK-LivenessTO", "Liveness $phase phase timed out after ${ms}ms — delivering 6107")
        onSdkError(ErrorFactory.create(this, ErrorCode.LIVENESS_TIMEOUT))
    }

    private fun scheduleTimeout(delayMs: Long) {
        // Removing the runnable first keeps at most one timeout pending.
        timeoutHandler.removeCallbacks(timeoutRunnable)
        deadline = SystemClock.elapsedRealtime() + delayMs
        timeoutHandler.postDelayed(timeoutRunnable, delayMs)
    }

    // Re-schedules the timeout for the remaining time until `deadline`.
    // If the deadline already passed, fires on the next main-loop tick.
    private fun resumeTimeout() {
        if (deadline == 0L) return
        timeoutHandler.removeCallbacks(timeoutRunnable)
        val remaining = deadline - SystemClock.elapsedRealtime()
        // A deadline that passed while paused fires on the next main-loop tick.
        if (remaining <= 0) timeoutHandler.post(timeoutRunnable)
        else timeoutHandler.postDelayed(timeoutRunnable, remaining)
    }

    override fun hasCustomControls(): Boolean = true

    /**
     * This stays true after the camera is toggled off again.
     */
    public override fun isCaptureActive(): Boolean = userInteracted

    public override fun scheduleRefresh() {
        // Turn the camera on if it is not on already.
        userInteracted = true
        if (cameraOn) return
        cameraOn = true
        updateButtonTint()
        cameraHelper?.startPreview()
    }

}
