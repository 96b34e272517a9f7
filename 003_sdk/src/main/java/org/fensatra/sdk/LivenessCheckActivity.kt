package org.fensatra.sdk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import common.ErrorCode
import common.ErrorResponses
import common.ExpiryFormatter
import common.Logger
import common.TelemetryCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Liveness Check Activity — scan + 30-second timeout.
 *
 * Extends [ScanActivity] with:
 *
 *  - [createLivenessSession] override that reads the cached `sendTelemetry`
 *    flag for the SDK key (fetching `/config` when nothing is cached). When
 *    telemetry is enabled, a backend liveness session is created and its
 *    sessionId + nonce are returned.
 *
 *  - When telemetry is DISABLED, no liveness session is created and the
 *    base [ScanActivity] flow runs unchanged.
 *
 *  - 30-second liveness timeout — delivers error 6107.
 *
 *  - Flashlight toggle button.
 */
class LivenessCheckActivity : ScanActivity(), SdkExitListener {

    companion object {
        private const val TAG = "VerySDK-LivenessTO"

        /** 30 seconds in milliseconds. */
        private const val TIMEOUT_MS = 30_000L

        // Flashlight button layout constants (DP-based).
        private const val FLASHLIGHT_DP = 60
        private const val FLASHLIGHT_PAD_DP = 14
        private const val FLASHLIGHT_MARGIN_END_DP = 16
        private const val FLASHLIGHT_MARGIN_BOTTOM_DP = 24
        // Button elevation with the torch off / on. Values in DP.
        private const val FLASHLIGHT_ELEVATION_OFF_DP = 6f
        private const val FLASHLIGHT_ELEVATION_ON_DP = 10f
    }

    // ── Timeout ───────────────────────────────────────────────────────

    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Kept as a single instance so removeCallbacks in onDestroy matches the exact Runnable that
     * was posted.
     */
    private val timeoutRunnable = Runnable { onLivenessTimeout() }

    // ── Flashlight state ──────────────────────────────────────────────

    private var torchOn = false
    private var flashlightButton: ImageButton? = null

    // ── Liveness session (null when sendTelemetry=false or session creation failed) ──

    /** The session created by createSession(), null when sendTelemetry=false. */
    private var livenessSession: LivenessApi.LivenessSession? = null

    /** Wall-clock timestamp (ms) recorded when scanning started. */
    private var scanStartedAtMs: Long = 0L

    /** Guards against reporting the result more than once. */
    private var resultReported: Boolean = false

    /**
     * Map a delivered result code to one of the `failureReason` values.
     * Returns "none" on success.
     */
    private fun failureReasonFor(passed: Boolean, errorCode: String?): String =
        if (passed) "none"
        else when (errorCode) {
            // Codes not listed here, including a null error on failure, map to "unknown".
            ErrorCode.USER_CANCELLED.asString()              -> "user_cancelled"
            ErrorCode.LIVENESS_TIMEOUT.asString()            -> "timeout"
            ErrorCode.CAMERA_PERMISSION_DENIED.asString()    -> "camera_permission_denied"
            ErrorCode.CAPTURE_FAILED.asString()              -> "liveness_failed"
            ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED.asString()  -> "sdk_error"
            else                                              -> "unknown"
        }

    /**
     * Classify the liveness detection mode used for this run. Always
     * "touch".
     */
    private fun livenessModeName(@Suppress("UNUSED_PARAMETER") cfg: VeryConfig): String = "touch"

    /**
     * Format the session expiry instant (now + TTL, negative TTLs
     * clamped to zero) via [ExpiryFormatter].
     */
    private fun nonceExpiryString(ttlSeconds: Int): String =
        ExpiryFormatter.format(System.currentTimeMillis() + ttlSeconds.coerceAtLeast(0) * 1_000L)

    // ── Flashlight ────────────────────────────────────────────────────

    /**
     * Programmatically build and install the flashlight toggle: a
     * circular button in the bottom-end corner of the preview. The
     * icon image comes from `assets/flashlight.png` and is tinted with
     * the theme's icon colour at the `SRC_IN` blend so the glyph keeps
     * the asset's alpha mask.
     */
    private fun installFlashlightToggle() {
        val density = resources.displayMetrics.density
        // DP to px, truncated. For example, 60 dp at density 2.75 is 165 px.
        val sizePx = (FLASHLIGHT_DP * density).toInt()
        val padPx = (FLASHLIGHT_PAD_DP * density).toInt()
        val marginEndPx = (FLASHLIGHT_MARGIN_END_DP * density).toInt()
        val marginBottomPx = (FLASHLIGHT_MARGIN_BOTTOM_DP * density).toInt()

        // Oval backdrop; its fill colour is set by applyTorchVisualState().
        val baseDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
        }

        val btn = ImageButton(this).apply {
            background = baseDrawable

            // Load the glyph from the SDK assets. Logs and renders the
            // bare backdrop (no icon) if the asset is missing.
            val iconBitmap: Bitmap? = try {
                // decodeStream returns null for unreadable data instead of throwing, and the null
                // check below covers that case.
                assets.open("flashlight.png").use { BitmapFactory.decodeStream(it) }
            } catch (t: Throwable) {
                Logger.warn(TAG, "flashlight.png missing from assets: ${t.message}")
                null
            }
            if (iconBitmap != null) {
                setImageBitmap(iconBitmap)
            }
            // SRC_IN replaces the bitmap's RGB with the theme's icon
            // colour while keeping the bitmap's alpha.
            setColorFilter(authTheme.iconColor(), PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(padPx, padPx, padPx, padPx)

            setOnClickListener { toggleFlashlight() }
            contentDescription = "Toggle flashlight"

            // Shadow and clipping follow the background drawable's outline.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
        }

        val lp = FrameLayout.LayoutParams(sizePx, sizePx).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            marginEnd = marginEndPx
            bottomMargin = marginBottomPx
        }

        // Z-order = insertion order: added last, paints on top.
        previewContainer.addView(btn, lp)

        flashlightButton = btn
        applyTorchVisualState()
    }

    /**
     * Reflect [torchOn] into both the backdrop fill colour and
     * elevation. Called on install and on every toggle.
     *
     * The off-state uses [FLASHLIGHT_ELEVATION_OFF_DP] with a black
     * shadow; the on-state uses [FLASHLIGHT_ELEVATION_ON_DP] and tints
     * the outline shadows with the theme's glow colour (API 28+).
     */
    private fun applyTorchVisualState() {
        val btn = flashlightButton ?: return
        // Silently does nothing if the background is no longer the GradientDrawable set at
        // install.
        val drawable = btn.background as? GradientDrawable ?: return
        val density = resources.displayMetrics.density

        drawable.setColor(if (torchOn) authTheme.torchOnColor else authTheme.torchOffColor)
        // For example, 10 dp at density 3.0 gives 30 px elevation when the torch is on.
        btn.elevation = (if (torchOn) FLASHLIGHT_ELEVATION_ON_DP
                         else FLASHLIGHT_ELEVATION_OFF_DP) * density

        // Outline-shadow colours only exist on API 28+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val shadowColor = if (torchOn) authTheme.torchGlowColor else Color.BLACK
            btn.outlineSpotShadowColor = shadowColor
            btn.outlineAmbientShadowColor = shadowColor
        }
    }

    private fun toggleFlashlight() {
        // The visual state flips before the camera call, so the button reflects torchOn even if
        // cameraPreviewHelper is null.
        torchOn = !torchOn
        applyTorchVisualState()
        // Steady-on torch; the state is re-applied in [onResume].
        if (torchOn) cameraPreviewHelper?.on() else cameraPreviewHelper?.off()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The timeout starts at creation, not when scanning begins, so the 30 seconds also cover
        // the key check, the /config fetch and session creation. It is cancelled only in
        // onDestroy, and onLivenessTimeout checks whether a result is still pending.
        timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_MS)

        installFlashlightToggle()
    }

    /**
     * Re-apply the torch state when the activity returns to
     * foreground:
     * - [torchOn] = true → flash ON.
     * - [torchOn] = false → flash OFF.
     */
    override fun onResume() {
        super.onResume()
        // Re-sends the current torchOn state to the camera helper so the torch matches the button
        // after returning to the foreground.
        if (torchOn) cameraPreviewHelper?.on() else cameraPreviewHelper?.off()
    }

    override fun onDestroy() {
        // Remove the pending timeout before teardown so it never runs against a destroyed
        // activity.
        timeoutHandler.removeCallbacks(timeoutRunnable)
        super.onDestroy()
    }

    // ── Liveness session creation ─────────────────────────────────────

    /**
     * Determine whether telemetry is enabled (cache, else `/config`) and,
     * when it is, create the backend liveness session.
     * Returns null on failure — delivers an appropriate error result.
     */
    override suspend fun createLivenessSession(): VerificationResult? {
        val key = config?.sdkKey
        // Also catches a null config, since config?.sdkKey is then null.
        if (key.isNullOrBlank()) {
            Logger.error(TAG, "Liveness SDK key missing on the launch intent")
            // This function suspends and may resume off the main thread, so delivery is switched
            // to Main.
            withContext(Dispatchers.Main) {
                ResultDelivery.deliver(
                    this@LivenessCheckActivity,
                    ErrorResponses.create(this@LivenessCheckActivity, ErrorCode.SDK_API_KEY_INVALID),
                )
            }
            return null
        }

        // Try the per-key cache first. On a miss, fetch /config inline
        // once and cache the result. A response without data defaults
        // sendTelemetry=true.
        val sendTelemetry = TelemetryCache.get(this, key)?.also {
            Logger.debug(TAG, "createLivenessSession: cached sendTelemetry=$it")
        } ?: run {
            Logger.debug(TAG, "createLivenessSession: no cache, fetching /config inline")
            val res = LivenessApi.getConfig(key)
            // A response without data (including a failed fetch) is treated as telemetry enabled,
            // and that true is cached for this key, so later launches skip /config.
            val inlineSendTelemetry = res.data?.sendTelemetry ?: true
            TelemetryCache.put(this, key, inlineSendTelemetry)
            Logger.debug(TAG, "createLivenessSession: /config returned sendTelemetry=$inlineSendTelemetry, cached")
            inlineSendTelemetry
        }

        if (!sendTelemetry) {
            Logger.debug(TAG, "sendTelemetry=false — skipping liveness-sessions API")
            // Stamped here as well, but livenessSession stays null on this path, so onSDKWillExit
            // never reports it.
            scanStartedAtMs = System.currentTimeMillis()
            return super.createLivenessSession()
        }

        val result = LivenessApi.createSession(key)
        val session = result.data
        if (session != null) {
            livenessSession = session
            scanStartedAtMs = System.currentTimeMillis()
            return VerificationResult(
                sessionId = session.sessionId,
                nonce = session.nonce,
                nonceExpiration = nonceExpiryString(session.ttlSeconds),
                verificationType = "verification",
                datatype = "",
            )
        }

        val err = result.error
        Logger.error(TAG, "createSession failed: ${err?.message}")
        withContext(Dispatchers.Main) {
            ResultDelivery.deliver(
                this@LivenessCheckActivity,
                ErrorResponses.create(this@LivenessCheckActivity, err?.code ?: 0, err?.message ?: "Failed to create liveness session"),
            )
        }
        return null
    }

    // ── Result reporting fast-path ────────────────────────────────────

    /**
     * Fire-and-forget submission of the liveness result to the backend.
     * Failures are logged but never propagate.
     *
     * Only fires when [livenessSession] is non-null (i.e. telemetry
     * was enabled and a session was actually created).
     */
    override fun onSDKWillExit(result: VeryResult) {
        if (resultReported) return
        // Set before the early returns below, so a second exit call is ignored even when the first
        // one sent nothing.
        resultReported = true

        // No session means telemetry was off or session creation failed, so nothing is sent.
        val session = livenessSession ?: return
        val cfg = config ?: return
        val key = cfg.sdkKey ?: return

        // Only the exact code "success" counts as passed; any other code goes through
        // failureReasonFor.
        val passed = result.code == "success"
        // If scanStartedAtMs was never stamped (session never created), the duration is reported
        // as 0 rather than as time since the epoch.
        val durationMs = if (scanStartedAtMs > 0L) System.currentTimeMillis() - scanStartedAtMs else 0L
        val payload = LivenessApi.ResultPayload(
            passed = passed,
            livenessMode = livenessModeName(cfg),
            platform = "android",
            sdkVersion = "1.0.44",
            durationMs = durationMs,
            failureReason = failureReasonFor(passed, result.error),
        )

        // Detached coroutine on the IO dispatcher — never blocks the
        // deliver path; GlobalScope lets the launch survive activity
        // destruction.
        GlobalScope.launch(
            Dispatchers.IO + SupervisorJob(),
        ) {
            try {
                LivenessApi.submitResult(
                    sessionId = session.sessionId,
                    sdkKey = key,
                    nonce = session.nonce,
                    payload = payload,
                )
            } catch (t: Throwable) {
                Logger.warn(TAG, "submitResult threw (ignored): ${t.message}")
            }
        }
    }

    // ── Timeout handler ───────────────────────────────────────────────

    /**
     * Called when the 30-second liveness timeout expires.
     * Delivers error 6107 unless a result was already delivered.
     */
    private fun onLivenessTimeout() {
        // Skip when the activity is already closing, so no result is delivered from a dying
        // activity.
        if (isFinishing || isDestroyed) return
        // No pending handoff means a result was already delivered; skip
        // so a spurious 6107 error doesn't overwrite it.
        if (ActivityHandoff.pending() == null) {
            Logger.debug(TAG, "Timeout fired but result already delivered — skipping")
            return
        }
        Logger.error(TAG, "Liveness check timed out after ${TIMEOUT_MS}ms — delivering 6107")

        val result = ErrorResponses.create(this, ErrorCode.LIVENESS_TIMEOUT, null)
        ResultDelivery.deliver(this, result)
    }
}
