/*
 * Runs a CameraX back-camera session that shows a live preview and converts each analysis frame
 * into a cropped NV21 byte array, kept as the single latest pending frame. startPreview gets the
 * camera provider asynchronously on the main thread. It picks a non-telephoto back camera and a 30
 * fps AE range, builds Preview and ImageAnalysis from one shared resolution selector, and binds
 * them to the lifecycle. The analyzer runs on a single-thread executor, swaps each new frame into
 * pendingFrame and returns the displaced frame's array to a small pool. The volatile flags stopped
 * and closed let stopPreview and release cancel a pending bind and drop later frames, while torch
 * state is applied after binding and on each resume.
 */
package org.fensatra.sdk

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CaptureRequest
import android.util.Range
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.fensatra.sdk.internal.CameraAdjustmentState
import org.fensatra.sdk.internal.CameraResolutionHelper
import org.fensatra.sdk.internal.CameraStateListener
import org.fensatra.sdk.internal.ExposureInfo
import org.fensatra.sdk.internal.FunctionObserver
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.NV21FrameData
import org.fensatra.sdk.internal.SdkMarker
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.hypot
import kotlin.math.min

/**
 * startPreview and stopPreview can alternate any number of times, but release shuts down the
 * analyzer executor, which cannot be restarted, so no frames are converted after it.
 */
class CameraPreviewHelper(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView
) : DefaultLifecycleObserver, SdkMarker {
    
    /**
     * One thread runs every analyzer call, so frame conversion, the stuck-focus counter increment
     * and pool polling never overlap with another frame's.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var camera: androidx.camera.core.Camera? = null
    
    /**
     * Holds at most one unconsumed frame; the analyzer replaces it with getAndSet, so a frame is
     * either kept here or handed back as displaced, never both.
     */
    private val pendingFrame = AtomicReference<NV21FrameData?>(null)
    @Volatile private var stateListener: ExposureInfo? = null
    /**
     * Pooled arrays are meant to be exactly bufferSize bytes; recycleBuffer caps the pool at 4,
     * and a change of output size clears it.
     */
    private val bufferPool = ConcurrentLinkedQueue<ByteArray>()
    /**
     * NV21 byte count of the current crop; it is 0 before the first frame and after stopPreview,
     * so recycleBuffer pools nothing then.
     */
    @Volatile private var bufferSize: Int = 0
    /**
     * Set only by release and never cleared; while true the analyzer closes frames without
     * converting them.
     */
    @Volatile private var closed = false
    /**
     * Set by stopPreview and release and cleared by startPreview; the provider listener checks it
     * so a bind that completes after a stop is skipped.
     */
    @Volatile private var stopped = false

    /**
     * Null means the torch is switched on after each bind and on each resume; otherwise the lambda
     * is evaluated at those moments to choose on or off.
     */
    @Volatile private var torchCondition: (() -> Boolean)? = null
    /**
     * Wall-clock millis of the last accepted refocus; the starting value of 0 lets the first call
     * through.
     */
    @Volatile private var lastRefocusTime = 0L

    // Stuck focus detection
    @Volatile private var stuckFrameCount: Int = 0
    /**
     * While true, the analyzer counts frames toward the stuck-focus limit; it is set by
     * triggerRefocus and cleared when the focus future completes, by resetAutofocus and by
     * stopPreview.
     */
    private var autofocusMonitored = false

    /**
     * Width over height of previewView; 0 until the view has a size, and 0 turns off width
     * cropping in convertToFrame.
     */
    @Volatile private var aspectRatio: Float = 0f

    init {
        // Recomputes the ratio on every layout; zero-sized layouts are ignored so the last valid
        // ratio stays.
        previewView.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (v.width > 0 && v.height > 0) {
                aspectRatio = v.width.toFloat() / v.height.toFloat()
            }
        }
        // The listener only fires on later layouts, so a view that is already measured is read
        // now; a 1080x2400 view gives 0.45.
        if (previewView.width > 0 && previewView.height > 0) {
            aspectRatio = previewView.width.toFloat() / previewView.height.toFloat()
        }
    }

    // ── PUBLIC API ────────────────────────────────────────────────────────────

    fun startPreview() {
        // Cleared before the listener is registered so this call's bind proceeds; removing the
        // foreground uncovers the black drawable stopPreview installs.
        stopped = false
        previewView.foreground = null
        // Register as lifecycle observer so onResume re-applies the torch state.
        lifecycleOwner.lifecycle.addObserver(this)
        // The listener runs on the main executor, so the provider, camera and use-case fields are
        // written on the main thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            // stopPreview may run between this call and the future completing; binding then would
            // reopen a camera the caller stopped.
            if (stopped) {
                Logger.debug("CameraPreviewHelper", "startPreview listener fired after stopPreview — skipping bind")
                return@addListener
            }
            try {
                cameraProvider = cameraProviderFuture.get()
                // Prefer non-telephoto back camera (max focal length ≤ 40 mm).
                val backSelector = selectBackCamera(cameraProvider)
                // Runs the chosen selector's filter over the available cameras to get the
                // CameraInfo whose fps ranges are read; it is null if there is no provider or
                // match, and then no fps option is set.
                val backInfo = cameraProvider
                    ?.availableCameraInfos
                    ?.let { backSelector.filter(it).firstOrNull() }
                // Pick target AE fps range: prefer exactly 30–30, fall back to highest lower-bound with upper == 30
                val targetFpsRange = chooseFpsRange(backInfo)

                // Single resolution selection shared by Preview and ImageAnalysis.
                val sharedSize = CameraResolutionHelper.selectPreviewSize(context)
                // Preview and analysis use the same selector: 4:3 preferred, target sharedSize,
                // and the closest larger size, else the closest smaller, when it is unsupported.
                Logger.debug("CameraPreviewHelper", "Camera shared resolution ${sharedSize.width}x${sharedSize.height}")
                val resolutionSelector = ResolutionSelector.Builder()
                    .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                    .setResolutionStrategy(
                        ResolutionStrategy(sharedSize, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)
                    )
                    .build()

                val previewBuilder = Preview.Builder()
                    .setResolutionSelector(resolutionSelector)
                // Without a matching range, the AE fps target is left to the camera default.
                if (targetFpsRange != null) {
                    Camera2Interop.Extender(previewBuilder)
                        .setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, targetFpsRange)
                }
                // A second Extender on the same builder adds the session capture callback, which
                // is built around this helper.
                Camera2Interop.Extender(previewBuilder)
                    .setSessionCaptureCallback(org.fensatra.sdk.internal.ExposureCaptureCallback(this))

                val preview = previewBuilder.build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy;
                // YUV_420_888 gives the three planes convertToFrame reads; target rotation falls
                // back to ROTATION_0 when the view has no display.
                imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .setOutputImageRotationEnabled(true)
                    .setTargetRotation(previewView.display?.rotation ?: android.view.Surface.ROTATION_0)
                    .setResolutionSelector(resolutionSelector)
                    .let { builder ->
                        if (targetFpsRange != null) {
                            // The analysis stream gets the same AE fps range as the preview.
                            Camera2Interop.Extender(builder)
                                .setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, targetFpsRange)
                        }
                        builder
                    }
                    .build()
                    .also { analysis ->
                        analysis.setAnalyzer(executor) { imageProxy ->
                            if (closed) {
                                // Every ImageProxy must be closed or CameraX stops delivering new
                                // ones, so even dropped frames are closed.
                                imageProxy.close(); return@setAnalyzer
                            }
                            // Detect stuck autofocus and reset if needed
                            if (autofocusMonitored) {
                                // Counts frames while a refocus is monitored; at 90 frames, about
                                // 3 seconds at 30 fps, focus is cancelled back to its default.
                                stuckFrameCount++
                                if (stuckFrameCount >= 90) {
                                    Logger.warn("CameraPreviewHelper", "Focus appears stuck, resetting autofocus")
                                    resetAutofocus()
                                }
                            }
                            try {
                                // Conversion copies the plane data into its own array, so the
                                // proxy can be closed right after.
                                val frame = convertToFrame(imageProxy)
                                // Recycle the previously unconsumed frame's buffer (if any)
                                val displaced = pendingFrame.getAndSet(frame)
                                // A displaced frame was never consumed, so its array can be reused
                                // for a later frame.
                                if (displaced != null) recycleBuffer(displaced)
                                imageProxy.close()
                            } catch (e: Exception) {
                                Logger.error("CameraPreviewHelper", "Error processing frame in analyzer", e)
                                // The proxy is closed on failure too, so one bad frame does not
                                // stall the stream.
                                imageProxy.close()
                            }
                        }
                    }

                try {
                    // Unbinding first keeps a repeated startPreview from leaving earlier use cases
                    // bound alongside the new ones.
                    cameraProvider?.unbindAll()
                    // bindToLifecycle ties opening and closing the camera to the owner's
                    // lifecycle.
                    camera = cameraProvider?.bindToLifecycle(
                        lifecycleOwner, backSelector, preview, imageAnalysis
                    )

                    // Observe camera state changes.
                    camera?.cameraInfo?.cameraState?.observe(lifecycleOwner,
                        FunctionObserver(CameraStateListener(this))
                    )

                    // Apply the initial torch state.
                    val cond = torchCondition
                    // A null condition counts as true, so the torch comes on by default.
                    if (cond == null || cond()) enableTorch() else disableTorch()

                    Logger.debug("CameraPreviewHelper", "Camera preview started successfully")
                } catch (e: Exception) {
                    Logger.error("CameraPreviewHelper", "Failed to bind camera use cases", e)
                }
            } catch (e: Exception) {
                Logger.error("CameraPreviewHelper", "Failed to initialize camera", e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * stopped is set first so a provider listener still pending skips its bind; the observer is
     * removed so onResume stops touching the torch; the torch is turned off while the camera is
     * still bound.
     */
    fun stopPreview() {
        stopped = true
        lifecycleOwner.lifecycle.removeObserver(this)
        camera?.let {
            try {
                it.cameraControl.enableTorch(false)
                Logger.debug("CameraPreviewHelper", "Torch (flashlight) disabled")
            } catch (e: Exception) {
                Logger.warn("CameraPreviewHelper", "Failed to disable torch: ${e.message}")
            }
        }
        // The pending frame is dropped rather than recycled because the pool is cleared next.
        pendingFrame.set(null)
        bufferPool.clear()
        // With bufferSize 0, frames still held elsewhere are not pooled when they come back
        // through recycleBuffer.
        bufferSize = 0
        stuckFrameCount = 0
        autofocusMonitored = false
        // The state observer added by startPreview goes with the camera; the next start adds one.
        camera?.cameraInfo?.cameraState?.removeObservers(lifecycleOwner)
        cameraProvider?.unbindAll()
        cameraProvider = null
        imageAnalysis = null
        camera = null
        // The black foreground covers the last preview frame until startPreview clears it.
        previewView.foreground = ColorDrawable(Color.BLACK)
        Logger.debug("CameraPreviewHelper", "Camera preview stopped")
    }

    /**
     * closed makes the analyzer drop frames; the wait lets a frame conversion in progress finish
     * for up to 2 seconds before forcing shutdown, and an interrupt forces it at once. Unbinding
     * the camera is left to stopPreview.
     */
    fun release() {
        closed = true
        stopped = true
        executor.shutdown()
        try { if (!executor.awaitTermination(2, TimeUnit.SECONDS)) executor.shutdownNow() }
        catch (e: InterruptedException) { executor.shutdownNow() }
    }



    /**
     * Turns the torch on without consulting torchCondition.
     */
    fun reapplyTorch() = enableTorch()

    /**
     * Runs on the analyzer thread; clearing the counter and flag first stops the following frames
     * from resetting again, and cancelFocusAndMetering returns the camera to its default focus
     * mode.
     */
    private fun resetAutofocus() {
        stuckFrameCount = 0
        autofocusMonitored = false
        camera?.let {
            try {
                it.cameraControl.cancelFocusAndMetering()
                Logger.debug("CameraPreviewHelper", "Autofocus reset to continuous (stuck focus recovery)")
            } catch (e: Exception) {
                Logger.warn("CameraPreviewHelper", "Failed to reset autofocus: ${e.message}")
            }
        }
    }

    /**
     * Throttled to one accepted call per 4 seconds: calls at 10000 and 12500 ms run only the
     * first. The timestamp is updated even when no camera is bound.
     */
    fun triggerRefocus() {
        val now = System.currentTimeMillis()
        // Prevent spamming: only refocus if at least 4 seconds since last attempt
        if (now - lastRefocusTime < 4_000) return
        lastRefocusTime = now
        camera?.let {
            try {
                it.cameraControl.cancelFocusAndMetering()
                // Normalized coordinates, so 0.5, 0.5 is the centre of the preview.
                val point = previewView.meteringPointFactory.createPoint(0.5f, 0.5f)
                val action = FocusMeteringAction.Builder(point).build()
                // Monitored until the focus action completes, so a focus that never settles is reset.
                autofocusMonitored = true
                it.cameraControl.startFocusAndMetering(action)
                    .addListener({ autofocusMonitored = false }, ContextCompat.getMainExecutor(context))
                Logger.debug("CameraPreviewHelper", "Camera refocus triggered")
            } catch (e: Exception) {
                Logger.warn("CameraPreviewHelper", "Failed to trigger refocus: ${e.message}")
            }
        }
    }

    // LifecycleObserver — re-applies the torch state when the lifecycle resumes.
    override fun onResume(owner: LifecycleOwner) {
        val cond = torchCondition
        // Same rule as after binding: no condition or a true condition turns the torch on.
        if (cond != null && !cond()) disableTorch() else enableTorch()
    }

    /**
     * The condition is only read at the next bind or resume; the torch is not changed now.
     */
    fun setTorchCondition(condition: (() -> Boolean)?) {
        torchCondition = condition
    }

    /**
     * Does nothing while no camera is bound, for example before the first bind or after
     * stopPreview; failures are only logged.
     */
    private fun enableTorch() {
        camera?.let {
            try {
                it.cameraControl.enableTorch(true)
                Logger.debug("CameraPreviewHelper", "Torch (flashlight) enabled")
            } catch (e: Exception) {
                Logger.warn("CameraPreviewHelper", "Failed to enable torch: ${e.message}")
            }
        }
    }

    /**
     * Like enableTorch, a no-op without a bound camera.
     */
    fun disableTorch() {
        camera?.let {
            try {
                it.cameraControl.enableTorch(false)
                Logger.debug("CameraPreviewHelper", "Torch (flashlight) disabled (public)")
            } catch (e: Exception) {
                Logger.warn("CameraPreviewHelper", "Failed to disable torch: ${e.message}")
            }
        }
    }

    /**
     * Only arrays of the current NV21 size are pooled and the pool holds at most 4; any other
     * array is simply dropped. The analyzer calls this for displaced frames.
     */
    fun recycleBuffer(frame: NV21FrameData) {
        val buf = frame.nv21
        if (buf.size == bufferSize && bufferPool.size < 4) bufferPool.offer(buf)
    }

    /**
     * Converts [imageProxy]'s YUV420 planes into a tightly-packed NV21 [NV21FrameData].
     * Handles two variants of the U/V plane layout:
     *  - pixelStride==2: U and V are interleaved, so the V plane is copied row by row or in bulk.
     *  - otherwise: U and V are separate planes and are interleaved byte by byte.
     *
     * The width is cropped to the preview's aspect ratio and the height to 4/3 of the cropped width,
     * both centered on even offsets.
     */
    private fun convertToFrame(imageProxy: ImageProxy): NV21FrameData {
        val srcW = imageProxy.width
        val srcH = imageProxy.height
        val rotation = imageProxy.imageInfo.rotationDegrees

        // 1. Crop the width to the preview's aspect ratio
        val ratio = aspectRatio
        var cropW = srcW
        var cropX = 0
        if (ratio > 0f) {
            // Width that gives the preview's ratio at full source height, rounded down to even;
            // source 640x480 with ratio 0.45 gives 216.
            val fitW = (ratio * srcH).toInt() / 2 * 2
            // Cropping only applies when the fitted width is at least 2 and narrower than the
            // source; otherwise the full width is kept.
            if (fitW in 2 until srcW) {
                // Example: (640 - 216) / 4 * 2 = 212, leaving 212 columns on each side, and cropX
                // stays even for the 2x2 chroma grid.
                cropX = (srcW - fitW) / 4 * 2 // Center and even
                cropW = fitW
            }
        }

        // 2. Crop the height to 4/3 of the cropped width
        var cropY = 0
        // Example: cropW 216 gives 288, and a 480-row source then gets cropY (480 - 288) / 4 * 2 =
        // 96; a height that reaches the source height uses the full height with cropY 0.
        var cropH = cropW * 4 / 3 / 2 * 2
        if (cropH in 2 until srcH) {
            cropY = (srcH - cropH) / 4 * 2 // Center and even
        } else {
            cropH = srcH
        }

        val yPlane = imageProxy.planes[0]
        val uPlane = imageProxy.planes[1]
        val vPlane = imageProxy.planes[2]

        // Rewinding makes absolute position() offsets start from the plane start, whatever earlier
        // reads did.
        val yBuf = yPlane.buffer.apply { rewind() }
        val uBuf = uPlane.buffer.apply { rewind() }
        val vBuf = vPlane.buffer.apply { rewind() }

        val yRowStride  = yPlane.rowStride
        // Pixel and row stride are taken from the V plane; the planar branch reads the U row
        // stride separately.
        val uvPixStride = vPlane.pixelStride
        val uvRowStride = vPlane.rowStride

        val outW = cropW
        val outH = cropH
        val outYSize  = outW * outH
        // Y bytes plus half as many interleaved VU bytes; 216x288 gives 62208 + 31104 = 93312.
        val outNV21Size = outYSize / 2 + outYSize

        // A new size empties the pool so arrays of the old size stop circulating.
        if (outNV21Size != bufferSize) {
            bufferPool.clear()
            bufferSize = outNV21Size
        }
        // The pool may be empty or hold an array of another size, in which case a new array is
        // allocated.
        val yuvBytes = bufferPool.poll().takeIf { it != null && it.size == outNV21Size } ?: ByteArray(outNV21Size)

        // 3. Y Extraction with X offset
        val yRemaining = yBuf.remaining()
        // Bulk copy when rows are packed at exactly the output width, which implies no width crop;
        // it starts at row cropY and copies outYSize bytes.
        if (yRowStride == outW && yRemaining >= outW * srcH) {
            yBuf.position(cropY * yRowStride)
            yBuf.get(yuvBytes, 0, outYSize)
        } else {
            // Row-by-row copy skips row padding and the cropX columns; count is clamped to what
            // remains, so a short final row is copied partly and the loop stops at the buffer end.
            for (row in 0 until outH) {
                yBuf.position((row + cropY) * yRowStride + cropX)
                val count = min(outW, yBuf.remaining())
                if (count <= 0) break
                yBuf.get(yuvBytes, row * outW, count)
            }
        }

        // 4. UV Extraction with matching offsets
        val uvRows = outH / 2
        val uvBytesCnt   = outW * uvRows
        val cropYUV = cropY / 2
        val cropXUV = cropX / 2

        // With pixel stride 2, the V buffer already runs V, U, V, U, which is NV21 order, so bytes
        // are copied straight from it; the row offset uses cropX, not cropXUV, because each chroma
        // pair takes 2 bytes.
        if (uvPixStride == 2) {
            val vRemaining = vBuf.remaining()
            // Bulk copy needs rows packed at the output width and enough bytes for all source
            // chroma rows.
            if (uvRowStride == outW && vRemaining >= srcH / 2 * outW) {
                vBuf.position(cropYUV * uvRowStride)
                vBuf.get(yuvBytes, outYSize, uvBytesCnt)
            } else {
                // Same clamping as the Y rows: a short last row copies what is left and an
                // exhausted buffer ends the loop.
                for (row in 0 until uvRows) {
                    vBuf.position((row + cropYUV) * uvRowStride + cropX)
                    val count = min(outW, vBuf.remaining())
                    if (count <= 0) break
                    vBuf.get(yuvBytes, outYSize + row * outW, count)
                }
            }
        } else {
            // Planar case: each column reads V then U at consecutive offsets from their row
            // starts, writing V first as NV21 requires.
            var idx = outYSize
            for (row in 0 until uvRows) {
                val vi = (row + cropYUV) * uvRowStride + cropXUV
                val ui = (row + cropYUV) * uPlane.rowStride + cropXUV
                for (col in 0 until outW / 2) {
                    yuvBytes[idx++] = vBuf.get(vi + col)
                    yuvBytes[idx++] = uBuf.get(ui + col)
                }
            }
        }

        // Besides the cropped size and rotation, the frame carries the source height and cropY.
        return NV21FrameData(
            yuvBytes,
            outW,
            outH,
            rotation,
            srcH,
            cropY
        )
    }

    /**
     * Stores the listener in a volatile field.
     */
    fun setStateListener(listener: ExposureInfo) { this.stateListener = listener }

    fun handleCaptureResult(state: CameraAdjustmentState) {
       
    }

    companion object {
        init { CameraResolutionHelper() }

        /**
         * A null provider yields DEFAULT_BACK_CAMERA. Otherwise back cameras are scanned in order,
         * and those whose maximum 35 mm equivalent focal length exceeds 40 mm are skipped. A
         * camera whose focal data is missing or unreadable is kept. The first kept camera is
         * returned as a selector keyed by its ID. If none is kept, or the scan throws,
         * DEFAULT_BACK_CAMERA is returned.
         */
        fun selectBackCamera(cameraProvider: ProcessCameraProvider?): CameraSelector {
            if (cameraProvider == null) {
                Logger.warn("CameraPreviewHelper", "CameraProvider is null, using default back camera")
                return CameraSelector.DEFAULT_BACK_CAMERA
            }
            
            try {
                val availableCameras = cameraProvider.availableCameraInfos
                val backCameras = mutableListOf<androidx.camera.core.CameraInfo>()
                
                for (cameraInfo in availableCameras) {
                    val lensFacing = cameraInfo.lensFacing
                    if (lensFacing != androidx.camera.core.CameraSelector.LENS_FACING_BACK) continue
                    
                    // Try to get focal length information
                    try {
                        val camera2Info = androidx.camera.camera2.interop.Camera2CameraInfo.from(cameraInfo)
                        val focalLengths = camera2Info.getCameraCharacteristic(
                            android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
                        )
                        
                        if (focalLengths != null && focalLengths.isNotEmpty()) {
                            // The maximum focal length in 35 mm terms: times the full-frame diagonal
                            // (43.27 mm) over the sensor's, or as it is without a sensor size
                            val sensorSize = camera2Info.getCameraCharacteristic(
                                android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE
                            )
                            // Example: a 6.17x4.55 mm sensor has a diagonal of about 7.67 mm,
                            // giving a factor of about 5.64, so a 4.38 mm lens is about 24.7 mm
                            // and kept, while 15 mm becomes about 85 mm and is skipped.
                            val cropFactor = sensorSize?.let { 43.27f / hypot(it.width, it.height) } ?: 1f
                            val maxFocalLength = (focalLengths.maxOrNull() ?: 0f) * cropFactor
                            
                            // Cameras above 40mm are treated as telephoto
                            if (maxFocalLength > 40f) {
                                Logger.debug("CameraPreviewHelper", "Skipping telephoto camera with focal length: ${maxFocalLength}mm")
                                continue // Skip telephoto cameras
                            }
                            
                            Logger.debug("CameraPreviewHelper", "Found non-telephoto back camera with focal length: ${maxFocalLength}mm")
                        }
                    } catch (e: Exception) {
                        // The camera still falls through to the add below, so an unreadable
                        // characteristic never excludes it.
                        Logger.warn("CameraPreviewHelper", "Could not get focal length info for camera, including it: ${e.message}")
                    }
                    
                    backCameras.add(cameraInfo)
                }
                
                // Prefer the first non-telephoto back camera
                val selectedCamera = backCameras.firstOrNull()
                
                if (selectedCamera != null) {
                    // Get the camera ID to filter specific camera
                    val camera2Info = androidx.camera.camera2.interop.Camera2CameraInfo.from(selectedCamera)
                    // The ID is captured so the filter, which receives every camera, keeps only
                    // this one.
                    val cameraId = camera2Info.cameraId
                    Logger.debug("CameraPreviewHelper", "Selected non-telephoto back camera with ID: $cameraId")
                    
                    // Return a selector that only matches this specific camera
                    return CameraSelector.Builder()
                        .addCameraFilter { cameraInfos ->
                            cameraInfos.filter { info ->
                                androidx.camera.camera2.interop.Camera2CameraInfo.from(info).cameraId == cameraId
                            }
                        }
                        .build()
                } else {
                    Logger.warn("CameraPreviewHelper", "No non-telephoto back camera found, falling back to default back camera")
                }
            } catch (e: Exception) {
                Logger.error("CameraPreviewHelper", "Error selecting non-telephoto camera, using default: ${e.message}", e)
            }
            
            // Fallback to default back camera
            return CameraSelector.DEFAULT_BACK_CAMERA
        }

        /**
         * Chooses an AE target FPS range for the given camera.
         */
        fun chooseFpsRange(cameraInfo: androidx.camera.core.CameraInfo?): Range<Int>? {
            // Returns null when cameraInfo is null, when the characteristic is missing or cannot
            // be read, or when no range ends at 30. Ranges [7,30], [15,30] and [30,30] give
            // [30,30]; without [30,30], [15,30] wins as the highest lower bound.
            val ranges = try {
                cameraInfo?.let {
                    androidx.camera.camera2.interop.Camera2CameraInfo.from(it)
                        .getCameraCharacteristic(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                }
            } catch (e: Exception) {
                Logger.warn("CameraPreviewHelper", "Could not read AE fps ranges: ${e.message}"); null
            } ?: return null

            // 1) exact (30,30)
            ranges.firstOrNull { it.lower == 30 && it.upper == 30 }?.let { return it }
            // 2) highest lower-bound where upper == 30
            return ranges.filter { it.upper == 30 }.maxByOrNull { it.lower }
        }
    }
}
