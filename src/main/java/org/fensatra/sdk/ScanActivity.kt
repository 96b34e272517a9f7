/*
 * Runs the palm-scan screen. It builds the camera preview and its overlay views, gets or creates a
 * scan session, loads the native palm engine and runs the required captures. It then submits them
 * and routes the outcome to a success animation, a retry sheet or an account screen. Control
 * enters at onCreate, which reads the intent, builds the UI and, once camera permission is
 * granted, calls startCameraPreview and startScan. startScan chooses a session source and hands it
 * to startCapture, which allocates the native objects, runs one PalmCaptureTask per step on
 * cameraExecutor and ends in submitCaptureResult. The native handle and its two pointers are read
 * and written under handleLock, and finishSession and onDestroy zero them as they free them.
 */
package org.fensatra.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toolbar
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import app.error.ErrorPresentations
import app.error.IsoDates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.fensatra.liveness.VeryLivenessMode
import org.fensatra.sdk.internal.AccountRestrictedResult
import org.fensatra.sdk.internal.AuthTheme
import org.fensatra.sdk.internal.AuthThemes
import org.fensatra.sdk.internal.BottomSheetConfig
import org.fensatra.sdk.internal.BottomSheetView
import org.fensatra.sdk.internal.DisplayUtils
import org.fensatra.sdk.internal.ErrResult
import org.fensatra.sdk.internal.ErrorCode
import org.fensatra.sdk.internal.ErrorFactory
import org.fensatra.sdk.internal.LanguageUtils
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.NativeLibManager
import org.fensatra.sdk.internal.RetryFromEmailInput
import org.fensatra.sdk.internal.RetryNewSession
import org.fensatra.sdk.internal.AccountPendingResult
import org.fensatra.sdk.internal.ScanSession
import org.fensatra.sdk.internal.ScanSubmitDelegateHolder
import org.fensatra.sdk.internal.SdkError
import org.fensatra.sdk.internal.SessionResult
import org.fensatra.sdk.internal.SuccessResult
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume

/**
 * Open so that subclasses can override deliverSdkError, the two capture hooks and
 * createLivenessSession. The lateinit view fields are assigned only in setupUI, so nothing may
 * touch them before onCreate has called it. The class implements LifecycleOwner with its own
 * registry, which lets lifecycleScope follow this Activity's callbacks.
 */
open class ScanActivity : Activity(), LifecycleOwner, PalmCaptureListener {

    private var toolbar: Toolbar? = null
    /**
     * Holds the preview, the gesture overlay and the adjustment hint stacked in that order. Its
     * height is the screen width times 4/3.
     */
    lateinit var previewContainer: FrameLayout
    private lateinit var previewView: PreviewView
    private lateinit var palmOverlayView: GestureOverlayView
    private lateinit var bottomStatusView: ScanStatusView
    private lateinit var adjustmentHintView: AdjustmentHintView
    private lateinit var switchPalmView: SwitchHandOverlay
    private var progressBarView: SegmentedProgressBar? = null
    /**
     * Created lazily by showProcessingView and set back to null by hideProcessingView and
     * onDestroy, so null means no processing screen exists.
     */
    internal var processingView: ScanDoneView? = null
    /**
     * Set to true just before playFinish is called. This stops the finally block in
     * submitCaptureResult from hiding the processing view while the animation runs.
     */
    internal var isPlayingFinishAnimation: Boolean = false
    private var rootLayout: ViewGroup? = null

    // Set by finishForInternalNavigation so that finish() goes through without delivering a result.
    private var allowFinishWithPendingCallback: Boolean = false

    /**
     * Captured once, when the instance is constructed. finish compares it with the registry's
     * current count to tell whether a later launch now owns the pending callback.
     */
    private val launchRequestCount = LivenessCallbackRegistry.getRequestCount()

    private val lifecycleRegistry = LifecycleRegistry(this)

    // Handler whose posted actions are skipped once the activity is finishing or destroyed.
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The finishing and destroyed check runs when the action executes, not when it is posted.
     */
    private fun postIfAlive(action: () -> Unit) {
        mainHandler.post {
            if (!isFinishing && !isDestroyed) action()
        }
    }

    // Separated by concern: camera-frame processing vs native handle destruction.
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Runs nativeDestroy calls so that the caller does not wait for them. The onDestroy thread
     * shuts it down as its last step.
     */
    private val destroyExecutor: ExecutorService = Executors.newCachedThreadPool()

    // Owns the camera preview for this activity.
    var cameraPreviewHelper: CameraPreviewHelper? = null

    internal val palmNative = PalmNative()
    /**
     * 0 means no handle is allocated. startCapture, getPalmResult, finishSession and onDestroy all
     * test for this value.
     */
    private var palmHandle: Long = 0
    // Native object pointers, allocated once per scan session and reused across captures.
    private var palmDetectedPtr: Long = 0
    private var palmCaptureStatusPtr: Long = 0

    // Lock for all three native pointer fields (handle + ptrs).
    private val handleLock = Any()
    /**
     * Set to false by the close button, by stopCameraImmediately and by onDestroy.
     */
    internal val isScanning = AtomicBoolean(false)
    // Palm side requested for the current scan step (-1 in the verification flow).
    @Volatile internal var needSide: Int = -1
    // Latest adjustment type reported by the native side.
    @Volatile private var currentAdjustment: Int = -1

    // Index of the current scan step.
    private var currentScanIndex = 0

    // False when a userId is already known or the session flow is verification.
    private var isRegister: Boolean = false

    private var session: ScanSession? = null
    var config: VeryConfig? = null
    lateinit var authTheme: AuthTheme

    // True for Liveness Check flows that run without a server session.
    var livenessOnly: Boolean = false

    // Liveness mode passed to the native capture (VeryLivenessMode: 1 gesture, 4 touch).
    internal var livenessMode: Int = VeryLivenessMode.TOUCH.nativeValue

    // True when the camera was stopped by onPause and must be restarted on onResume.
    private var wasCameraStoppedByPause: Boolean = false

    // Counts session re-creation attempts; capped by maxSessionRetryAttempts.
    private var sessionRetryAttempts = 0
    /**
     * For example, when createSession keeps failing, the first and second calls leave the count at
     * 1 and 2 and show the retry sheet again. The third call reaches 3, and since 3 < 3 is false
     * the error is delivered instead.
     */
    private val maxSessionRetryAttempts = 3

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /**
     * Returns false at the first permission that is not granted. Only CAMERA is listed, so this is
     * a single check.
     */
    private fun allPermissionsGranted(): Boolean {
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(baseContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Decodes the close.png asset and scales it to a 24dp square, for example 72 px at density 3.
     * SRC_IN then paints the icon's opaque pixels in the given color.
     */
    private fun loadCloseIconTinted(color: Int): Drawable {
        val src = assets.open("close.png").use { BitmapFactory.decodeStream(it) }
        val sizePx = (24f * resources.displayMetrics.density).toInt()
        val scaled = Bitmap.createScaledBitmap(src, sizePx, sizePx, true)
        val d = BitmapDrawable(resources, scaled)
        d.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        return d
    }

    /**
     * Creates a new helper on every call and keeps it in cameraPreviewHelper, so that onPause,
     * onResume, finish and onDestroy can stop, restart and release it.
     */
    private fun startCameraPreview() {
        val helper = CameraPreviewHelper(this, this, previewView)
        cameraPreviewHelper = helper
        helper.start()
    }

    /**
     * Builds the view tree. A root FrameLayout holds a vertical LinearLayout (toolbar, preview
     * container, progress bar, status view) with the SwitchHandOverlay covering it at full size.
     * It reads authTheme, config and isRegister, so onCreate must set these first.
     */
    private fun setupUI() {
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(authTheme.backgroundColor)
        }

        // 3:4 portrait preview.
        val configuredPreviewHeight = resources.displayMetrics.widthPixels * 4 / 3

        toolbar = Toolbar(this).apply {
            title = ""
            navigationIcon = loadCloseIconTinted(authTheme.titleColor)
            // Debounce repeated taps on the close button.
            var lastNavClickTime = 0L
            setNavigationOnClickListener {
                val now = SystemClock.elapsedRealtime()
                if (now - lastNavClickTime < 1000L) return@setNavigationOnClickListener
                lastNavClickTime = now
                // isScanning is cleared before exitCancelled runs.
                isScanning.set(false)
                SdkExitHandler.exitCancelled(this@ScanActivity)
            }
            setBackgroundColor(Color.TRANSPARENT)
        }
        contentLayout.addView(
            toolbar,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(60, this)
            )
        )

        previewContainer = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                configuredPreviewHeight
            )
        }

        previewView = PreviewView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        previewContainer.addView(previewView)

        palmOverlayView = GestureOverlayView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        previewContainer.addView(palmOverlayView)

        // Placed on top of palmOverlayView so text is not occluded by the overlay.
        adjustmentHintView = AdjustmentHintView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        previewContainer.addView(adjustmentHintView)

        contentLayout.addView(previewContainer)

        progressBarView = SegmentedProgressBar(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Only the exact value "light" dims the track; null and any other mode keep the
            // default track.
            if (config?.themeMode == "light") {
                dimTrack()
            }
            completedSections = 0
            // Shown only in registration, where the four captures fill its sections.
            visibility = if (isRegister) View.VISIBLE else View.GONE
        }
        contentLayout.addView(progressBarView)

        // Receives !isRegister, which is true for verification and for Liveness Check runs.
        bottomStatusView = ScanStatusView(this, !isRegister).apply {
            defaultTextColor = authTheme.titleColor
            poweredByColor = authTheme.mutedColor
            tipBackgroundColor = authTheme.tipBackgroundColor
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0
            ).apply {
                // A height of 0 with weight 1 makes the status view take all the vertical space
                // left below the progress bar.
                weight = 1f
                topMargin = 12
            }
        }
        contentLayout.addView(bottomStatusView)

        val contentContainer = FrameLayout(this).apply {
            addView(
                contentLayout,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }

        // Falls back to "dark" when config or its themeMode is null, the same default that
        // showProcessingView uses.
        val themeMode = config?.themeMode ?: "dark"
        switchPalmView = SwitchHandOverlay(this, themeMode).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        // Added after contentLayout, so it draws above every other view.
        contentContainer.addView(switchPalmView)

        // Kept so that showErrorBottomSheet and showProcessingView can attach to it.
        // showErrorBottomSheet's cast to FrameLayout holds because this is contentContainer.
        rootLayout = contentContainer
        setContentView(contentContainer)
    }

    /**
     * Touches views, so it must run on the main thread. startCapture calls it inside a Main
     * context to reset a step with (needSide, needSide, 0, false, null). onGestureUpdate calls it
     * through runOnUiThread.
     */
    private fun updateOverlayAndStatus(
        scanSide: Int,
        needSide: Int,
        gesture: Int,
        isGesture: Boolean,
        touchPoints: LongArray?
    ) {
        palmOverlayView.needGesture = gesture
        palmOverlayView.touchPoints = touchPoints
        palmOverlayView.gesture = isGesture
        palmOverlayView.scanSide = scanSide
        palmOverlayView.needSide = needSide
        bottomStatusView.updateStatus(gesture, touchPoints, needSide, currentScanIndex)
    }

    /**
     * Picks one of three session sources. Liveness-only runs build a session locally. A session id
     * in the intent means AuthActivity already created one. Otherwise the delegate creates a
     * session. The loading dialog is shown only for the first and the last of these.
     */
    private fun startScan() {
        if (livenessOnly) {
            // Liveness-only: use a locally created session.
            showLoadingDialog()
            lifecycleScope.launch {
                val s = createLivenessSession()
                withContext(Dispatchers.Main) { hideLoadingDialog() }
                // A null session ends the flow with no error delivered; the dialog has already
                // been hidden.
                if (s == null) return@launch
                session = s
                startCapture(s)
            }
            return
        }

        // When AuthActivity pre-created the session, reuse it directly.
        val preCreatedId = intent.getStringExtra(EXTRA_SESSION_ID)
        if (preCreatedId != null) {
            // Missing extras become "" and false. A missing flow is not "verification", so
            // startCapture runs the four-step registration sequence.
            val preCreated = ScanSession(
                preCreatedId,
                intent.getStringExtra(EXTRA_SESSION_NONCE) ?: "",
                intent.getStringExtra(EXTRA_SESSION_NONCE_EXPIRES_AT) ?: "",
                intent.getStringExtra(EXTRA_SESSION_FLOW) ?: "",
                intent.getStringExtra(EXTRA_SESSION_USER_STATUS) ?: "",
                intent.getBooleanExtra(EXTRA_SESSION_ENTERED_VIA_EMAIL, false)
            )
            session = preCreated
            Logger.debug(TAG, "Using session from AuthActivity: id=${preCreated.sessionId}, flow=${preCreated.flow}")
            // No loading dialog is shown here because no network call is made.
            lifecycleScope.launch { startCapture(preCreated) }
            return
        }

        showLoadingDialog()
        lifecycleScope.launch {
            // A null config sends an empty sdkKey and a null userId.
            val result = ScanSubmitDelegateHolder.getDelegate().createSession(config?.sdkKey ?: "", config?.userId)
            withContext(Dispatchers.Main) { hideLoadingDialog() }
            when (result) {
                is ErrResult -> {
                    deliverSdkError(result.error)
                }
                is SessionResult -> {
                    session = result.session
                    startCapture(result.session)
                }
            }
        }
    }

    /**
     * Runs one whole scan session. It resets the overlay, makes sure the native library is
     * present, allocates and publishes the native objects, sets the engine config and loops until
     * every step has a capture. Any failure delivers an error and returns. A successful run frees
     * the native objects and then submits.
     */
    internal suspend fun startCapture(session: ScanSession) {
        val isVerificationFlow = session.flow == "verification"
        // Registration scans side 0 twice and then side 1 twice. Verification runs one capture
        // with side -1.
        val scanSequence = if (isVerificationFlow) arrayOf(-1) else arrayOf(0, 0, 1, 1)

        withContext(Dispatchers.Main) {
            palmOverlayView.visibility = View.VISIBLE
            adjustmentHintView.resume()
            if (!isVerificationFlow) {
                progressBarView?.completedSections = 0
            }
        }

        // Make sure the native library is present before creating handles.
        if (!NativeLibManager.isAvailable(this)) {
            withContext(Dispatchers.Main) { showLoadingDialog() }
            try {
                NativeLibManager.awaitReady(this)
            } catch (e: Throwable) {
                Logger.error(TAG, "Native lib download failed", e)
                withContext(Dispatchers.Main) { hideLoadingDialog() }
                if (!isFinishing && !isDestroyed) {
                    deliverSdkError(ErrorFactory.buildError(this, ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED))
                }
                return
            }
            withContext(Dispatchers.Main) { hideLoadingDialog() }
        }

        val libPath = NativeLibManager.getLibraryPath(this)
        if (libPath == null) {
            Logger.error(TAG, "Native lib missing after download")
            if (!isFinishing && !isDestroyed) {
                deliverSdkError(ErrorFactory.buildError(this, ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED))
            }
            return
        }

        // Allocate native handles once per scan session; reused across all captures.
        val handle: Long
        val detectedPtr: Long
        val statusPtr: Long
        try {
            // The library must be loaded before any native call; a failure in any of these steps
            // is reported as CAPTURE_FAILED. PalmNative.loadLibrary loads the JNI bridge, which
            // resolves the engine at libPath, and turns a link error into an exception.
            withContext(Dispatchers.IO) { PalmNative.loadLibrary(libPath) }
            handle = withContext(Dispatchers.IO) { palmNative.nativeCreate() }
            detectedPtr = withContext(Dispatchers.IO) { palmNative.nativeCreatePalmDetected() }
            statusPtr = withContext(Dispatchers.IO) { palmNative.nativeCreatePalmCaptureStatus() }
        } catch (e: Exception) {
            Logger.error(TAG, "Failed to create PalmID handle", e)
            if (!isFinishing && !isDestroyed) {
                deliverSdkError(ErrorFactory.buildError(this, ErrorCode.CAPTURE_FAILED))
            }
            return
        }

        // These values are not yet in the fields, so finishSession could not free them. Each
        // non-zero one is released here before the error is delivered.
        if (handle == 0L || detectedPtr == 0L || statusPtr == 0L) {
            Logger.error(TAG, "nativeCreate returned null handle/ptr: handle=$handle detected=$detectedPtr captureStatus=$statusPtr")
            if (handle != 0L) {
                // nativeDestroy is queued on destroyExecutor so that the coroutine does not wait
                // for it.
                destroyExecutor.execute { palmNative.nativeDestroy(handle, 5000) }
            }
            if (detectedPtr != 0L) {
                try { palmNative.nativeFreePalmDetected(detectedPtr) } catch (e: Exception) {}
            }
            if (statusPtr != 0L) {
                try { palmNative.nativeFreePalmCaptureStatus(statusPtr) } catch (e: Exception) {}
            }
            if (!isFinishing && !isDestroyed) {
                deliverSdkError(ErrorFactory.buildError(this, ErrorCode.CAPTURE_FAILED))
            }
            return
        }

        // Publish handle + ptrs together so that finishSession can free them.
        synchronized(handleLock) {
            // The fields are set only once all three values are non-zero, so a reader under the
            // lock sees either all three or none.
            palmHandle = handle
            palmDetectedPtr = detectedPtr
            palmCaptureStatusPtr = statusPtr
        }

        withContext(Dispatchers.IO) {
            // These options are applied once per session, after the handle exists and before the
            // first capture.
            palmNative.setConfig("template_size", "minimal")
            palmNative.setConfig("num_proc_frame", "5")
            palmNative.setConfig("detect_2iter", "true")
        }

        val rawImageList = ArrayList<String>()
        var successfulScans = 0
        // The step count advances only after a non-null capture. A null capture ends the whole
        // session with CAPTURE_FAILED rather than retrying that step.
        while (successfulScans < scanSequence.size) {
            needSide = scanSequence[successfulScans]
            currentScanIndex = successfulScans

            // In registration, steps 1 and 3 (each side's second capture) get "true" and steps 0
            // and 2 get "false". Verification always gets "false".
            val allowAudit = if (isVerificationFlow) "false" else (successfulScans % 2 == 1).toString()
            // In 0, 0, 1, 1 only step 2 differs from the step before it, so the switch animation
            // plays once. The coroutine stays suspended until the overlay reports a visibility
            // change.
            if (!isVerificationFlow && scanSequence.size > 1 && successfulScans >= 1 && needSide != scanSequence[successfulScans - 1]) {
                // Wait until the switch-palm animation has finished.
                suspendCancellableCoroutine<Unit> { cont ->
                    mainHandler.post {
                        switchPalmView.setOnVisibilityChanged { if (cont.isActive) cont.resume(Unit) }
                        switchPalmView.setShowSwitchLeftAnimation(true)
                    }
                }
            }

            // Clears the previous step's adjustment and shows the new required side before
            // capturing.
            currentAdjustment = -1
            withContext(Dispatchers.Main) {
                updateOverlayAndStatus(needSide, needSide, 0, false, null)
                adjustmentHintView.show(-1, 0, null)
            }

            // When a side repeats (steps 1 and 3), the loop waits 1 second before the next
            // capture.
            if (!isVerificationFlow && successfulScans > 0 && scanSequence[successfulScans] == scanSequence[successfulScans - 1]) {
                delay(1000L)
            }

            withContext(Dispatchers.Main) { onScanCaptureWillStart() }
            // Suspends until the capture task resumes the continuation. The hooks around it run on
            // the main thread.
            val result = getPalmResult(allowAudit, session.nonce, isVerificationFlow)
            withContext(Dispatchers.Main) { onScanCaptureDidComplete() }
            if (result == null) {
                finishSession()
                if (!isFinishing && !isDestroyed) {
                    deliverSdkError(ErrorFactory.buildError(this, ErrorCode.CAPTURE_FAILED))
                }
                return
            }
            rawImageList.add(result)
            successfulScans++
            if (!isVerificationFlow) {
                // Posted rather than awaited, so the loop does not wait for the UI. The progress
                // bar shows the number of finished captures, and the post is dropped if the
                // activity has gone away.
                mainHandler.post {
                    if (!isFinishing && !isDestroyed) {
                        progressBarView?.completedSections = successfulScans
                    }
                }
            }
        }

        // The activity has gone away, so the native objects are freed and nothing is delivered.
        if (isFinishing || isDestroyed) {
            finishSession()
            return
        }
        if (rawImageList.isEmpty()) {
            finishSession()
            deliverSdkError(ErrorFactory.buildError(this, ErrorCode.CAPTURE_FAILED))
            return
        }
        // Liveness runs show a localized thank-you text; all other runs show the literal text
        // "Almost done".
        val statusText = if (livenessOnly) {
            LanguageUtils.getLocalizedString(this, "scan_liveness_thanks", "Thanks for verifying")
        } else {
            "Almost done"
        }
        withContext(Dispatchers.Main) {
            // The hint is suppressed before the processing view covers the preview.
            adjustmentHintView.suppress()
            showProcessingView(statusText)
        }

        if (isFinishing || isDestroyed) { finishSession(); return }

        // Native objects are released before the network submit. A retry with a new session then
        // reaches startCapture, which allocates them again.
        finishSession()
        submitCaptureResult(session, rawImageList)
    }

    // Runs one capture on the camera executor; returns null when no capture could be made.
    private suspend fun getPalmResult(allowAudit: String, nonce: String, isVerificationFlow: Boolean): String? {
        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine<String?> { cont ->
                if (cameraExecutor.isShutdown) {
                    cont.resume(null)
                    return@suspendCancellableCoroutine
                }
                // Snapshot native handles/ptrs under the lock.
                val handleSnapshot: Long
                val detectedSnapshot: Long
                val statusSnapshot: Long
                synchronized(handleLock) {
                    handleSnapshot = palmHandle
                    detectedSnapshot = palmDetectedPtr
                    statusSnapshot = palmCaptureStatusPtr
                }
                if (handleSnapshot == 0L || detectedSnapshot == 0L || statusSnapshot == 0L) {
                    Logger.error(TAG, "getPalmResult called without an active handle")
                    cont.resume(null)
                    return@suspendCancellableCoroutine
                }
                try {
                    // The capture task resumes the continuation with the capture, or with null.
                    cameraExecutor.execute(
                        PalmCaptureTask(
                            this@ScanActivity,
                            allowAudit,
                            nonce,
                            handleSnapshot,
                            detectedSnapshot,
                            statusSnapshot,
                            isVerificationFlow,
                            cont
                        )
                    )
                } catch (e: RejectedExecutionException) {
                    // execute throws this when the executor was shut down after the isShutdown
                    // check passed, for example by onDestroy's thread.
                    Logger.warn(TAG, "cameraExecutor rejected task, executor shut down")
                    cont.resume(null)
                }
            }
        }
    }

    // Delivers an error result to the caller; LivenessCheckActivity routes it to its error screen.
    internal open fun deliverSdkError(sdkError: SdkError) {
        // The base version exits through SdkExitHandler with the error.
        SdkExitHandler.exitWithError(this, sdkError)
    }

    // Called on the main thread just before and just after each native capture.
    internal open fun onScanCaptureWillStart() {}

    internal open fun onScanCaptureDidComplete() {}

    /**
     * Builds a session locally with an empty id and an empty user status. The flow is
     * "verification", so startCapture takes the single-capture path and submitCaptureResult's
     * liveness branch applies. The nonce comes from generateLocalNonceBase64.
     */
    internal open suspend fun createLivenessSession(): ScanSession? {
        return ScanSession(
            "",
            generateLocalNonceBase64(),
            // Far-future expiry so the nonce never counts as expired.
            "9999-12-31T23:59:59Z",
            "verification",
            ""
        )
    }

    // Unparseable dates count as not expired.
    private fun isNonceExpired(nonceExpiresAt: String): Boolean {
        // Used only by submitCaptureResult before it submits.
        return IsoDates.isExpired(nonceExpiresAt)
    }

    // Capped via maxSessionRetryAttempts to prevent unbounded retries.
    internal fun retryWithNewSession() {
        // The count goes up before each attempt, whether this call came from a retry sheet or from
        // the retry loop itself.
        sessionRetryAttempts++
        showLoadingDialog()
        lifecycleScope.launch {
            val result = ScanSubmitDelegateHolder.getDelegate().createSession(config?.sdkKey ?: "", config?.userId)
            withContext(Dispatchers.Main) { hideLoadingDialog() }
            when (result) {
                is ErrResult -> {
                    // Below the cap, the sheet's dismissal calls this method again, which counts
                    // as the next attempt.
                    if (sessionRetryAttempts < maxSessionRetryAttempts) {
                        withContext(Dispatchers.Main) {
                            showErrorBottomSheet(result.error) { retryWithNewSession() }
                        }
                    } else {
                        Logger.error(TAG, "Session creation failed $sessionRetryAttempts times; aborting to prevent infinite retry loop")
                        withContext(Dispatchers.Main) {
                            deliverSdkError(result.error)
                        }
                    }
                }
                is SessionResult -> {
                    // A success resets the count, so a later RetryNewSession starts again from zero.
                    sessionRetryAttempts = 0
                    session = result.session
                    startCapture(result.session)
                }
            }
        }
    }

    // The account screen takes over the pending callback.
    private fun openAccountScreen(next: Intent) {
        // Finishes through finishForInternalNavigation, so the finish override does not deliver a
        // cancellation.
        if (isFinishing || isDestroyed) return
        startActivity(next)
        finishForInternalNavigation()
    }

    // Lets AuthActivity show the email screen again.
    internal fun retryFromEmailInput() {
        // The result code (4) is set before finishing, so the calling activity receives it with
        // the finish.
        setResult(RESULT_RESTART_EMAIL_INPUT)
        finishForInternalNavigation()
    }

    /**
     * Liveness-only runs go straight to the finish animation. Other runs check the capture count
     * and nonce expiry, submit through the delegate and route each result type to its screen. The
     * finally block tidies the loading and processing views.
     */
    private suspend fun submitCaptureResult(session: ScanSession, resultList: List<String>) {
        if (isFinishing || isDestroyed) return

        if (livenessOnly) {
            // Liveness-only: play the finish animation, then deliver a success result.
            val successResult = VeryResult("success", "", null)
            isPlayingFinishAnimation = true
            withContext(Dispatchers.Main) {
                if (isFinishing || isDestroyed) return@withContext
                hideLoadingDialog()
                processingView?.playFinish {
                    ProcessingFinishAction(this@ScanActivity, successResult)()
                }
            }
            return
        }

        // These counts match startCapture's sequence lengths, so a loop that finished normally
        // passes this check.
        val requiredPalms = if (session.flow == "verification") 1 else 4
        if (resultList.size < requiredPalms) {
            val failure = ErrorFactory.buildError(this, ErrorCode.CAPTURE_FAILED)
            withContext(Dispatchers.Main) {
                if (!isFinishing && !isDestroyed) { hideLoadingDialog(); hideProcessingView(); showErrorBottomSheet(failure) { retryWithNewSession() } }
            }
            return
        }

        // An expired nonce shows SESSION_EXPIRED. Its retry creates a fresh session and nonce
        // through retryWithNewSession.
        if (isNonceExpired(session.nonceExpiresAt)) {
            val failure = ErrorFactory.buildError(this, ErrorCode.SESSION_EXPIRED)
            withContext(Dispatchers.Main) {
                if (!isFinishing && !isDestroyed) { hideLoadingDialog(); hideProcessingView(); showErrorBottomSheet(failure) { retryWithNewSession() } }
            }
            return
        }

        val isVerification = session.flow == "verification"
        withContext(Dispatchers.Main) {
            if (!isFinishing && !isDestroyed) showProcessingView("Almost done")
        }

        try {
            // An exception thrown here leaves this method after the finally block has run.
            val result = ScanSubmitDelegateHolder.getDelegate().submit(session, resultList, config?.sdkKey ?: "", config?.userId)
            // If the activity went away during the call, nothing is shown, and the finally block's
            // guard skips the UI work as well.
            if (isFinishing || isDestroyed) return
            when (result) {
                is SuccessResult -> {
                    // Picks localization keys with English fallbacks: "Verified" for verification
                    // and "Palms registered" for registration.
                    val copy = if (isVerification) {
                        SuccessCopy(
                            "scan_success_title_verified",
                            "Verified",
                            "scan_success_verified",
                            "Your palm has been verified."
                        )
                    } else {
                        SuccessCopy(
                            "scan_success_title_registered",
                            "Palms registered",
                            "scan_success_registered",
                            "You can now verify using your palms."
                        )
                    }
                    val title = LanguageUtils.getLocalizedString(this, copy.titleKey, copy.titleDefault)
                    val body = LanguageUtils.getLocalizedString(this, copy.bodyKey, copy.bodyDefault)
                    // The flag is set before the animation starts so that the finally block leaves
                    // the processing view attached.
                    isPlayingFinishAnimation = true
                    withContext(Dispatchers.Main) {
                        if (!isFinishing && !isDestroyed) {
                            processingView?.playFinish {
                                ProcessingStartAction(this@ScanActivity, title, body, result)()
                            }
                        }
                    }
                }
                is RetryNewSession -> {
                    withContext(Dispatchers.Main) {
                        if (!isFinishing && !isDestroyed) {
                            hideLoadingDialog()
                            showErrorBottomSheet(result.error, result.bodyOverride) { retryWithNewSession() }
                        }
                    }
                }
                is RetryFromEmailInput -> {
                    withContext(Dispatchers.Main) {
                        if (!isFinishing && !isDestroyed) {
                            hideLoadingDialog()
                            showErrorBottomSheet(result.error, result.bodyOverride) { retryFromEmailInput() }
                        }
                    }
                }
                is AccountRestrictedResult -> withContext(Dispatchers.Main) { openAccountScreen(result.intent) }
                is AccountPendingResult -> withContext(Dispatchers.Main) { openAccountScreen(result.intent) }
                else -> {}
            }
        } finally {
            // Runs on every exit, including early returns and exceptions from the delegate's submit.
            // The processing view stays up only while a finish animation plays.
            withContext(Dispatchers.Main) {
                // hideLoadingDialog runs on every live exit. hideProcessingView runs only when no
                // finish animation is playing.
                if (!isFinishing && !isDestroyed) {
                    hideLoadingDialog()
                    if (!isPlayingFinishAnimation) hideProcessingView()
                }
            }
        }
    }

    // Invokes onDismissed when the sheet is closed, or right away when no sheet can be shown.
    private fun showErrorBottomSheet(sdkError: SdkError, bodyOverride: String? = null, onDismissed: () -> Unit) {
        if (isFinishing || isDestroyed) {
            onDismissed()
            return
        }
        val currentRoot = rootLayout
        if (currentRoot == null) {
            onDismissed()
            return
        }

        // The overlay stays hidden while the sheet is up. startCapture makes it visible again when
        // the next session starts.
        palmOverlayView.visibility = View.INVISIBLE

        val sheetDef = ErrorPresentations.forError(sdkError)

        // The icon is looked up in order: the PNG asset, then an SVG with the same name inside
        // loadIconAsset, then the "result-error" SVG when both return null.
        val icon = loadIconAsset(sheetDef.iconAsset)
            ?: DisplayUtils.loadSvgDrawable(this, "result-error")

        val title = LanguageUtils.getLocalizedString(this, sheetDef.titleKey, sheetDef.defaultTitle)
        // A non-null bodyOverride from the submit result replaces the localized body text.
        val description = bodyOverride ?: LanguageUtils.getLocalizedString(this, sheetDef.bodyKey, sheetDef.defaultBody)
        val content = BottomSheetConfig(
            icon,
            title,
            description,
            LanguageUtils.getLocalizedString(this, sheetDef.ctaKey, sheetDef.defaultCTA),
            authTheme.mutedColor,
            null
        )

        val sheet = BottomSheetView(this)
        // This falls back to "system", unlike the "dark" fallback used by the other views.
        val sheetThemeMode = config?.themeMode ?: "system"
        sheet.applyConfig(content, sheetThemeMode)

        // Guard against the action firing onDismissed more than once.
        var dismissFired = false
        // The flag lives in this closure, so each sheet fires its callback at most once.
        val safeCallback = { if (!dismissFired) { dismissFired = true; onDismissed() } }
        sheet.onAction = {
            safeCallback()
        }

        // This cast holds because rootLayout is always the FrameLayout built in setupUI.
        sheet.attachTo(currentRoot as FrameLayout)
    }

    /**
     * Scales the PNG to a 56dp square. A missing asset throws and a failed decode returns null;
     * both fall back to an SVG with the same name, which may itself be null.
     */
    private fun loadIconAsset(name: String): BitmapDrawable? {
        val sizePx = (56 * resources.displayMetrics.density).toInt()
        return try {
            assets.open("$name.png").use { BitmapFactory.decodeStream(it) }?.let { bitmap ->
                BitmapDrawable(resources, Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true))
            } ?: DisplayUtils.loadSvgDrawable(this, name)
        } catch (e: Exception) {
            DisplayUtils.loadSvgDrawable(this, name)
        }
    }

    /**
     * Uses runOnUiThread so that coroutines on any dispatcher can call it.
     */
    private fun showLoadingDialog() {
        runOnUiThread {
            LoadingView.show(this, authTheme.titleColor)
        }
    }

    /**
     * Stops and detaches the shared LoadingView instance and clears the static reference, even
     * when no dialog was showing.
     */
    internal fun hideLoadingDialog() {
        runOnUiThread {
            LoadingView.instance?.let { dialog ->
                dialog.stopRotation()
                (dialog.parent as? ViewGroup)?.removeView(dialog)
            }
            LoadingView.instance = null
        }
    }

    /**
     * Reuses an existing processing view and only updates its text, for example when "Almost done"
     * is set a second time by submitCaptureResult. Must run on the main thread.
     */
    private fun showProcessingView(statusText: String) {
        if (processingView == null) {
            val themeMode = config?.themeMode ?: "dark"
            processingView = ScanDoneView(this, themeMode)
        }
        val pv = processingView
        pv?.setStatusText(statusText)
        val root = rootLayout
        if (root != null && pv != null) {
            pv.attachTo(root)
        }
    }

    internal fun hideProcessingView() {
        runOnUiThread {
            processingView?.hide()
            processingView = null
        }
    }

    // Finish used by retry paths that navigate back instead of delivering a result.
    protected fun finishForInternalNavigation() {
        // Calls Activity.finish directly, which bypasses this class's finish override. The flag
        // also makes any later finish() call skip the cancellation path.
        stopCameraImmediately()
        allowFinishWithPendingCallback = true
        super.finish()
    }

    // Releases the camera before a result is delivered.
    private fun stopCameraImmediately() {
        // Clears isScanning and stops the preview; the helper itself is kept until onDestroy.
        isScanning.set(false)
        cameraPreviewHelper?.stop()
    }

    // Frees the native object pointers and queues destruction of the handle.
    // Safe to call when no session is active (all fields 0L).
    private fun finishSession() {
        // Swaps the three fields to 0 under the lock and frees the captured values outside it. A
        // second call finds zeros and does nothing. Exceptions from the free calls are swallowed,
        // and nativeDestroy is queued only while destroyExecutor is running.
        val handle: Long
        val detectedSnap: Long
        val statusSnap: Long
        synchronized(handleLock) {
            handle = palmHandle
            detectedSnap = palmDetectedPtr
            statusSnap = palmCaptureStatusPtr
            palmHandle = 0L
            palmDetectedPtr = 0L
            palmCaptureStatusPtr = 0L
        }
        if (detectedSnap != 0L) {
            try { palmNative.nativeFreePalmDetected(detectedSnap) } catch (e: Exception) {}
        }
        if (statusSnap != 0L) {
            try { palmNative.nativeFreePalmCaptureStatus(statusSnap) } catch (e: Exception) {}
        }
        if (handle != 0L && !destroyExecutor.isShutdown) {
            try {
                destroyExecutor.execute { palmNative.nativeDestroy(handle, 5000) }
            } catch (e: Exception) {}
        }
    }

    companion object {
        private const val TAG = "VerySDK-ScanActivity"

        /**
         * onRequestPermissionsResult acts only on this code.
         */
        private const val REQUEST_CODE_PERMISSIONS = 1001
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

        const val EXTRA_CONFIG = "config"
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_ERROR = "error"
        // Set to true for Liveness Check runs.
        const val EXTRA_LIVENESS_ONLY = "liveness_only"
        const val EXTRA_LIVENESS_MODE = "liveness_mode"

        /**
         * These result codes (2, 3 and 4) differ from RESULT_OK (-1) and RESULT_CANCELED (0), so
         * the calling activity can tell them apart.
         */
        const val RESULT_RESTART_CONSENT = 3

        // Session created by AuthActivity; reused here when present.
        const val EXTRA_SESSION_ID = "session_id"
        const val EXTRA_SESSION_TOKEN = "session_token"
        const val EXTRA_SESSION_NONCE = "session_nonce"
        const val EXTRA_SESSION_NONCE_EXPIRES_AT = "session_nonce_expires_at"
        const val EXTRA_SESSION_USER_STATUS = "session_user_status"
        const val EXTRA_SESSION_FLOW = "session_flow"
        const val EXTRA_SESSION_ENTERED_VIA_EMAIL = "session_entered_via_email"

        const val RESULT_SUCCESS = 2

        // Asks AuthActivity to show the email input again.
        const val RESULT_RESTART_EMAIL_INPUT = 4
    }

    /**
     * Sixteen random bytes encode to a 24-character Base64 string ending in "==". NO_WRAP adds no
     * line break.
     */
    fun generateLocalNonceBase64(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Order matters here: config and the flow flags are read first, then the theme and language,
     * then setupUI, which needs all of them. Scanning starts only after that, either at once or
     * after the permission result.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleRegistry.currentState = Lifecycle.State.CREATED

        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_CONFIG, VeryConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(EXTRA_CONFIG)
        }

        livenessOnly = intent.getBooleanExtra(EXTRA_LIVENESS_ONLY, false)
        // Defaults to touch mode when the extra is missing.
        livenessMode = intent.getIntExtra(EXTRA_LIVENESS_MODE, VeryLivenessMode.TOUCH.nativeValue)

        // A session flow from the intent takes precedence; without one,
        // registration is assumed when no userId is known. Liveness Check never registers.
        val sessionFlow = intent.getStringExtra(EXTRA_SESSION_FLOW).orEmpty()
        // For example, a flow of "registration" gives true and "verification" gives false. With no
        // flow and a blank userId such as "  ", the result is true.
        isRegister = if (livenessOnly) {
            false
        } else if (sessionFlow.isNotEmpty()) {
            sessionFlow != "verification"
        } else {
            config?.userId.isNullOrBlank()
        }

        authTheme = AuthThemes.getThemeByName(this, config?.themeMode)
        config?.language?.let { lang -> LanguageUtils.setLanguage(lang) }

        setupUI()

        // When permission is missing, scanning waits for onRequestPermissionsResult.
        if (allPermissionsGranted()) {
            startCameraPreview()
            startScan()
        } else {
            ActivityCompat.requestPermissions(
                this,
                REQUIRED_PERMISSIONS,
                REQUEST_CODE_PERMISSIONS
            )
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        // Restart only when onPause actually stopped the camera.
        if (wasCameraStoppedByPause) {
            wasCameraStoppedByPause = false
            cameraPreviewHelper?.start()
        }
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        // Skip stopping the camera when the activity is finishing anyway.
        if (cameraPreviewHelper != null && !this.isFinishing) {
            cameraPreviewHelper?.stop()
            wasCameraStoppedByPause = true
        }
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    /**
     * A denial delivers CAMERA_PERMISSION_DENIED. A grant starts the preview and the scan just as
     * onCreate would.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCameraPreview()
                startScan()
            } else {
                deliverSdkError(
                    ErrorFactory.buildError(this, ErrorCode.CAMERA_PERMISSION_DENIED)
                )
            }
        }
    }

    /**
     * 0 turns the torch off and 1 turns it on; other values do nothing. Liveness-only runs ignore
     * these requests.
     */
    override fun onFlashRequest(request: Int) {
        if (livenessOnly) return
        when (request) {
            0 -> cameraPreviewHelper?.torchOff()
            1 -> cameraPreviewHelper?.torchOn()
        }
    }

    /**
     * runOnUiThread runs the block at once on the main thread and posts it from any other thread.
     */
    override fun onOverlaySideUpdate(overlaySide: Int) {
        runOnUiThread {
            palmOverlayView.needSide = overlaySide
        }
    }

    override fun onWrongSideDetected(needSide: Int) {
        runOnUiThread {
            bottomStatusView.updateStatus(0, null, needSide, currentScanIndex)
        }
    }

    /**
     * The field is written before posting, and the posted block reads it when it runs.
     */
    override fun onAdjustmentUpdate(adjustment: Int, scanSide: Int, needSide: Int, gesture: Int, touchPoints: LongArray?) {
        currentAdjustment = adjustment
        runOnUiThread {
            palmOverlayView.scanSide = scanSide
            palmOverlayView.needSide = scanSide
            bottomStatusView.updateStatus(gesture, touchPoints, scanSide, currentScanIndex)
            adjustmentHintView.show(currentAdjustment, gesture, touchPoints)
        }
    }

    /**
     * The flag is set to true only once, but refocus is called on every request while a helper
     * exists.
     */
    override fun onRefocusRequest() {
        val helper = cameraPreviewHelper
        if (helper != null && !helper.refocusRequested) {
            helper.refocusRequested = true
        }
        helper?.refocus()
    }

    /**
     * Shows the gesture hint with adjustment 0, after updating the overlay and status view.
     */
    override fun onGestureUpdate(gesture: Int, scanSide: Int, needSide: Int, isGesture: Boolean, touchPoints: LongArray?) {
        runOnUiThread {
            updateOverlayAndStatus(scanSide, needSide, gesture, isGesture, touchPoints)
            adjustmentHintView.show(0, gesture, touchPoints)
        }
    }

    override fun onImageSizeUpdate(width: Int, height: Int) {
        palmOverlayView.imageWidth = width
        palmOverlayView.imageHeight = height
    }

    /**
     * Stops the camera and exits as cancelled instead of calling the default back handling.
     */
    override fun onBackPressed() {
        stopCameraImmediately()
        SdkExitHandler.exitCancelled(this)
    }

    /**
     * Checks run in order: the internal-navigation flag, then whether a newer launch owns the
     * callback, then whether a callback is still waiting. For example, with no newer launch and a
     * registered callback, the cancellation is delivered and super.finish is not called here.
     */
    override fun finish() {
        stopCameraImmediately()
        // Internal-navigation paths always finish directly.
        if (allowFinishWithPendingCallback) {
            super.finish()
            return
        }
        // A newer session owns the pending callback; just finish.
        if (launchRequestCount != LivenessCallbackRegistry.getRequestCount()) {
            super.finish()
            return
        }
        // A caller is still waiting: deliver a cancellation instead of finishing silently.
        if (LivenessCallbackRegistry.getCallback() != null) {
            SdkExitHandler.exitCancelled(this)
            return
        }
        super.finish()
    }

    /**
     * UI state is torn down on the main thread. A background thread then waits for capture work to
     * end, releases the camera helper, frees any native objects still set and shuts down
     * destroyExecutor.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Cancels lifecycleScope and releases the observers and camera bindings on this owner.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        isScanning.set(false)
        isPlayingFinishAnimation = false
        processingView?.hide()
        processingView = null

        // Drops every pending post, including progress updates and the switch-palm animation post.
        mainHandler.removeCallbacksAndMessages(null)

        hideLoadingDialog()
        cameraPreviewHelper?.stop()
        val helperToClose = cameraPreviewHelper
        cameraPreviewHelper = null

        // Capture refs for the shutdown thread.
        val localCameraExecutor = cameraExecutor
        val localDestroyExecutor = destroyExecutor
        val localPalmNative = palmNative
        val localHandleLock = handleLock

        Thread {
            localCameraExecutor.shutdown()
            try {
                // Waits up to 6 seconds for the running capture. After that, or on interrupt,
                // shutdownNow interrupts the worker.
                if (!localCameraExecutor.awaitTermination(6, TimeUnit.SECONDS)) {
                    localCameraExecutor.shutdownNow()
                }
            } catch (e: InterruptedException) {
                localCameraExecutor.shutdownNow()
            }

            // Capture work has stopped, so the camera and native objects can be released.
            helperToClose?.release()
            synchronized(localHandleLock) {
                // Fields already zeroed by finishSession are skipped. Here nativeDestroy runs
                // directly on this thread instead of being queued.
                if (palmDetectedPtr != 0L) {
                    localPalmNative.nativeFreePalmDetected(palmDetectedPtr)
                    palmDetectedPtr = 0L
                }
                if (palmCaptureStatusPtr != 0L) {
                    localPalmNative.nativeFreePalmCaptureStatus(palmCaptureStatusPtr)
                    palmCaptureStatusPtr = 0L
                }
                if (palmHandle != 0L) {
                    localPalmNative.nativeDestroy(palmHandle, 5000)
                    palmHandle = 0L
                }
            }

            // Tasks already queued by finishSession still run after shutdown; only new tasks are
            // refused.
            localDestroyExecutor.shutdown()
        }.start()
    }

    /**
     * Holds localization keys with English fallback texts for the success screen's title and body.
     */
    data class SuccessCopy(
        val titleKey: String,
        val titleDefault: String,
        val bodyKey: String,
        val bodyDefault: String
    )
}
