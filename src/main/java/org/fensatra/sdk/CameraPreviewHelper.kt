package org.fensatra.sdk

import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.hypot
import org.fensatra.sdk.internal.Logger

/**
 * Camera preview that continuously analyzes live frames via ImageAnalysis.
 *
 * Camera use cases are bound to the lifecycle owner.
 */
class CameraPreviewHelper(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView
) : DefaultLifecycleObserver {

    companion object {
        /**
         * Returns a reduced ImageAnalysis target size on low-RAM devices,
         * or null when the default aspect ratio should be used.
         */
        fun targetSizeFor(context: Context): Size? {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (activityManager != null) {
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                // totalMem is in bytes, so this gives MiB; for example, 1536 MiB is above 1024 and
                // at most 2048, which yields 800x600.
                val totalMemoryMb = memoryInfo.totalMem / 1048576L
                if (totalMemoryMb <= 1024L) {
                    return Size(640, 480)
                }
                if (totalMemoryMb <= 2048L) {
                    return Size(800, 600)
                }
            }
            // Null is also returned when the activity service is unavailable, so the caller uses
            // the 4:3 aspect ratio instead.
            return null
        }

        /**
         * Selects a back-facing camera that is NOT a telephoto (zoom) lens.
         *
         * Picks the first back camera whose longest focal length is at most 40mm
         * (or whose focal lengths are unknown), and falls back to the default
         * back camera otherwise.
         */
        fun selectBackCamera(cameraProvider: ProcessCameraProvider?): CameraSelector {
            if (cameraProvider == null) {
                Logger.logWarning("CameraPreviewHelper", "CameraProvider is null, using default back camera")
                return CameraSelector.DEFAULT_BACK_CAMERA
            }

            try {
                val backCameras = cameraProvider.availableCameraInfos.filter { cameraInfo ->
                    cameraInfo.lensFacing == CameraSelector.LENS_FACING_BACK
                }

                // Cameras keep the order of availableCameraInfos, and the first camera that passes
                // the filter is chosen.
                val nonTelephotoBackCameras = backCameras.filter { cameraInfo ->
                    try {
                        val camera2Info = Camera2CameraInfo.from(cameraInfo)
                        val focalLengths = camera2Info.getCameraCharacteristic(
                            CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
                        )

                        if (focalLengths != null && focalLengths.isNotEmpty()) {
                            // The 40 mm limit is in 35 mm terms: the lens length times the full-frame
                            // diagonal (43.27 mm) over the sensor's, or as it is without a sensor size.
                            val sensorSize = camera2Info.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                            val cropFactor = sensorSize?.let { 43.27f / hypot(it.width, it.height) } ?: 1f
                            val maxFocalLength = (focalLengths.maxOrNull() ?: 0f) * cropFactor
                            if (maxFocalLength > 40f) {
                                Logger.logDebug("CameraPreviewHelper", "Skipping telephoto camera with focal length: ${maxFocalLength}mm")
                                false
                            } else {
                                Logger.logDebug("CameraPreviewHelper", "Found non-telephoto back camera with focal length: ${maxFocalLength}mm")
                                true
                            }
                        } else {
                            // No focal length info, assume it's safe to use
                            true
                        }
                    } catch (e: Exception) {
                        Logger.logWarning("CameraPreviewHelper", "Could not get focal length info for camera, including it: ${e.message}")
                        true // Include if we can't get focal length info
                    }
                }

                if (nonTelephotoBackCameras.isEmpty()) {
                    Logger.logWarning("CameraPreviewHelper", "No non-telephoto back camera found, falling back to default back camera")
                    return CameraSelector.DEFAULT_BACK_CAMERA
                }

                // Select the first non-telephoto back camera
                val selectedCamera = nonTelephotoBackCameras.first()
                val camera2Info = Camera2CameraInfo.from(selectedCamera)
                val cameraId = camera2Info.cameraId
                Logger.logDebug("CameraPreviewHelper", "Selected non-telephoto back camera with ID: $cameraId")

                // The filter matches on camera ID, so this selector resolves only to the camera
                // chosen above.
                return CameraSelector.Builder()
                    .addCameraFilter { cameras ->
                        cameras.filter { cameraInfo ->
                            Camera2CameraInfo.from(cameraInfo).cameraId == cameraId
                        }
                    }
                    .build()
            } catch (e: Exception) {
                // Any failure while reading camera info ends in the default back camera, so this
                // method never throws.
                Logger.logErrorWithThrowable("CameraPreviewHelper", "Error selecting non-telephoto camera, using default: ${e.message}", e)
                return CameraSelector.DEFAULT_BACK_CAMERA
            }
        }

        /**
         * Copies the YUV_420_888 planes into a Y plane followed by interleaved V/U bytes.
         */
        fun ImageProxy.toFrameData(): FrameData {
            val frameWidth = this.width
            val frameHeight = this.height
            val rotationDegrees = this.imageInfo.rotationDegrees
            val yPlane = this.planes[0]
            val uPlane = this.planes[1]
            val vPlane = this.planes[2]
            val yBuffer = yPlane.buffer.apply { rewind() }
            val uBuffer = uPlane.buffer.apply { rewind() }
            val vBuffer = vPlane.buffer.apply { rewind() }
            val yRowStride = yPlane.rowStride
            val vPixelStride = vPlane.pixelStride
            val vRowStride = vPlane.rowStride
            // The output holds width*height luma bytes and then width*height/2 chroma bytes, one
            // V/U pair per 2x2 block; a 640x480 frame gives 307200 + 153600 = 460800 bytes.
            val ySize = frameWidth * frameHeight
            val output = ByteArray(ySize + ySize / 2)

            // Y plane: copy row by row when rows are padded or the buffer is short
            val yRemaining = yBuffer.remaining()
            // The single bulk copy is used only when rows are unpadded and the buffer holds at
            // least width*height bytes.
            if (yRowStride != frameWidth || yRemaining < ySize) {
                for (row in 0 until frameHeight) {
                    yBuffer.position(row * yRowStride)
                    val length = minOf(frameWidth, yBuffer.remaining())
                    if (length <= 0) {
                        break
                    }
                    yBuffer.get(output, row * frameWidth, length)
                }
            } else {
                yBuffer.get(output, 0, ySize)
            }

            val chromaHeight = frameHeight / 2
            val chromaSize = frameWidth * chromaHeight
            // With a pixel stride of 2 the V plane buffer starts at a V byte and alternates V and
            // U, so copying its rows yields V/U pairs without touching the U buffer.
            if (vPixelStride == 2) {
                // V plane already holds interleaved V/U bytes
                val vRemaining = vBuffer.remaining()
                // Row-by-row copying drops the row padding; if the buffer ends before the last row
                // is full, the rest of that row stays zero.
                if (vRowStride != frameWidth || vRemaining < chromaSize) {
                    for (row in 0 until chromaHeight) {
                        vBuffer.position(row * vRowStride)
                        val length = minOf(frameWidth, vBuffer.remaining())
                        if (length <= 0) {
                            break
                        }
                        vBuffer.get(output, row * frameWidth + ySize, length)
                    }
                } else {
                    vBuffer.get(output, ySize, chromaSize)
                }
            } else {
                // Planar chroma: interleave V and U manually
                var offset = ySize
                for (row in 0 until chromaHeight) {
                    for (col in 0 until frameWidth / 2) {
                        val vIndex = row * vRowStride + col
                        val uIndex = uPlane.rowStride * row + col
                        output[offset++] = vBuffer.get(vIndex)
                        output[offset++] = uBuffer.get(uIndex)
                    }
                }
            }
            return FrameData(output, frameWidth, frameHeight, rotationDegrees)
        }

        /**
         * Rotates the frame by 90 degrees clockwise; the result has rotation 0.
         */
        fun FrameData.rotate(): FrameData {
            val frameWidth = this.width
            val frameHeight = this.height
            val source = this.nv21
            val ySize = frameWidth * frameHeight
            val rotated = ByteArray(source.size)
            for (y in 0 until frameHeight) {
                for (x in 0 until frameWidth) {
                    // Pixel (x, y) lands in row x, column height-1-y of a height-wide image; for a
                    // 4x2 frame the source pixel (0, 0) moves to index 0*2 + 1 = 1.
                    rotated[x * frameHeight + (frameHeight - 1 - y)] = source[y * frameWidth + x]
                }
            }
            val chromaWidth = frameWidth / 2
            val chromaHeight = frameHeight / 2
            for (y in 0 until chromaHeight) {
                for (x in 0 until chromaWidth) {
                    // Each V/U pair moves as one unit, so the byte order inside a pair is kept and
                    // the chroma plane is rotated like the luma plane.
                    val sourceIndex = (y * chromaWidth + x) * 2 + ySize
                    val targetIndex = (x * chromaHeight + (chromaHeight - 1 - y)) * 2 + ySize
                    rotated[targetIndex] = source[sourceIndex]
                    rotated[targetIndex + 1] = source[sourceIndex + 1]
                }
            }
            // Width and height swap places, and rotation becomes 0 because the turn is now baked
            // into the bytes.
            return FrameData(rotated, frameHeight, frameWidth, 0)
        }
    }

    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private val latestFrame = AtomicReference<FrameData?>(null)
    @Volatile private var analysisClosed = false
    @Volatile private var lastFocusMillis = 0L
    @Volatile private var stuckFrameCount = 0
    var refocusRequested = false
    @Volatile private var stopped = false
    @Volatile private var torchCondition: (() -> Boolean)? = null

    /**
     * Whether the camera is adjusting focus or exposure.
     */
    data class CameraAdjustmentState(
        val isAdjustingFocus: Boolean = false,
        val isAdjustingExposure: Boolean = false
    )

    fun start() {
        stopped = false
        /**
         * This clears the black overlay that stop puts over the preview.
         */
        previewView.foreground = null
        lifecycleOwner.lifecycle.addObserver(this)

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        /**
         * The listener runs on the main thread; camera stays null until binding succeeds, so torch
         * and focus calls made before then do nothing.
         */
        cameraProviderFuture.addListener({
            // The listener runs later on the main thread. If stop came first, binding here would
            // restart the camera.
            if (stopped) return@addListener
            try {
                cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .build()
                    .also { it.setSurfaceProvider(previewView.surfaceProvider) }

                val analysisBuilder = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                // A non-null size means a low-RAM device; setting an explicit resolution replaces
                // the aspect-ratio target.
                val analysisTarget = targetSizeFor(context)
                if (analysisTarget != null) {
                    // Low-RAM device: cap the analysis frame size.
                    Logger.logDebug("CameraPreviewHelper",
                        "Low-RAM device — ImageAnalysis target size ${analysisTarget.width}x${analysisTarget.height}")
                    analysisBuilder.setTargetResolution(analysisTarget)
                } else {
                    analysisBuilder.setTargetAspectRatio(AspectRatio.RATIO_4_3)
                }
                val analysis = analysisBuilder
                    .build()
                    .also { it.setAnalyzer(analysisExecutor) { imageProxy ->
                        // After destroy, just close without processing
                        if (analysisClosed) {
                            imageProxy.close()
                            return@setAnalyzer
                        }

                        // Detect stuck focus and reset if needed
                        if (refocusRequested) {
                            // refocusRequested is cleared when the focus action completes, on an
                            // autofocus reset and in stop; until then the count keeps rising.
                            stuckFrameCount++
                            if (stuckFrameCount >= 90) {
                                Logger.logWarning("CameraPreviewHelper", "Focus appears stuck, resetting autofocus")
                                resetAutofocus()
                            }
                        }

                        try {
                            var frame = imageProxy.toFrameData()
                            // Only frames reported at 90 degrees are turned once clockwise;
                            // frames at other rotations are stored unchanged and keep their
                            // reported rotation.
                            if (frame.rotationDegrees == 90) {
                                frame = frame.rotate()
                            }
                            latestFrame.set(frame)
                            // Each proxy is closed on both the success path and the error path;
                            // with KEEP_ONLY_LATEST no further frames arrive until it is closed.
                            imageProxy.close()
                        } catch (e: Exception) {
                            Logger.logErrorWithThrowable("CameraPreviewHelper", "Error processing frame in analyzer", e)
                            imageProxy.close()
                        }
                    } }

                imageAnalysis = analysis

                imageCapture = ImageCapture.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                    .build()

                val cameraSelector = selectBackCamera(cameraProvider)

                try {
                    // This unbinds every use case bound to the process-wide provider, not only
                    // those from this helper.
                    cameraProvider?.unbindAll()
                    camera = cameraProvider?.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        preview,
                        imageAnalysis,
                        imageCapture
                    )
                    
                    camera?.cameraInfo?.cameraState?.observe(lifecycleOwner) { _ ->
                        // Handle adjustment state changes if needed
                    }
                    
                    // Binding is asynchronous, so torch calls from the activity may run while
                    // camera is still null; this call sets the torch once the camera exists: on,
                    // unless a torch condition says otherwise.
                    val cond = torchCondition
                    if (cond == null || cond()) torchOn() else torchOff()
                    Logger.logDebug("CameraPreviewHelper", "Camera preview started successfully")
                } catch (e: Exception) {
                    Logger.logErrorWithThrowable("CameraPreviewHelper", "Failed to bind camera use cases", e)
                }
            } catch (e: Exception) {
                Logger.logErrorWithThrowable("CameraPreviewHelper", "Failed to initialize camera", e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun onStart() {
        torchOn()
    }

    override fun onResume(owner: LifecycleOwner) {
        torchOn()
    }

    fun onPause() {}

    /**
     * Returns and clears the most recent preview frame, or null if none.
     * Thread-safe.
     */
    fun takeLatestFrame(): FrameData? = latestFrame.getAndSet(null)

    fun stop() {
        // After stop, camera and provider are null, so torch, refocus and reset calls do nothing
        // until start binds again. Set first so a start listener still pending skips binding.
        stopped = true
        lifecycleOwner.lifecycle.removeObserver(this)
        // Disable torch when camera preview stops
        camera?.let { camera ->
            try {
                camera.cameraControl.enableTorch(false)
                Logger.logDebug("CameraPreviewHelper", "Torch (flashlight) disabled")
            } catch (e: Exception) {
                Logger.logWarning("CameraPreviewHelper", "Failed to disable torch: ${e.message}")
            }
        }

        latestFrame.set(null)
        // Reset stuck focus detection
        stuckFrameCount = 0
        refocusRequested = false
        cameraProvider?.unbindAll()
        cameraProvider = null
        imageAnalysis = null
        imageCapture = null
        camera = null
        // The black foreground hides the last preview image once the use cases are unbound.
        previewView.foreground = ColorDrawable(Color.BLACK)
        Logger.logDebug("CameraPreviewHelper", "Camera preview stopped")
    }

    fun release() {
        stopped = true
        // The flag is set before shutdown so that callbacks already queued skip all work.
        analysisClosed = true
        analysisExecutor.shutdown()
        // Wait for in-flight analysis callbacks to finish (max 2s).
        try {
            // If callbacks are still running after 2 seconds, shutdownNow interrupts them; the
            // executor cannot be reused after this point.
            if (!analysisExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                analysisExecutor.shutdownNow()
            }
        } catch (_: InterruptedException) {
            analysisExecutor.shutdownNow()
        }
    }

    /**
     * Triggers autofocus at the center of the preview.
     */
    fun refocus() {
        // lastFocusMillis starts at 0, so the first call always passes the 4000 ms check; the
        // check uses wall-clock time, so a clock change can shorten or extend the wait.
        val now = System.currentTimeMillis()
        // Debounce: only refocus every 4 seconds
        if (now - lastFocusMillis < 4000) return
        lastFocusMillis = now

        camera?.let { camera ->
            try {
                // Cancel any existing focus
                camera.cameraControl.cancelFocusAndMetering()
                // Start a new focus operation at the center of the preview
                val factory = previewView.meteringPointFactory
                val point = factory.createPoint(0.5f, 0.5f)
                val action = FocusMeteringAction.Builder(point)
                    .build()
                camera.cameraControl.startFocusAndMetering(action)
                    .addListener({ refocusRequested = false }, ContextCompat.getMainExecutor(context))
                Logger.logDebug("CameraPreviewHelper", "Camera refocus triggered")
            } catch (e: Exception) {
                Logger.logWarning("CameraPreviewHelper", "Failed to trigger refocus: ${e.message}")
            }
        }
    }

    fun markFocusAdjusting() {
        // Calling this again while the flag is already set leaves the stuck-frame count untouched.
        if (!refocusRequested) {
            refocusRequested = true
        }
    }

    /** Decides the torch state at bind; with none set the torch is on. */
    fun setTorchCondition(condition: (() -> Boolean)?) {
        torchCondition = condition
    }

    /**
     * Disables the torch (flashlight).
     */
    fun torchOff() {
        camera?.let { camera ->
            try {
                camera.cameraControl.enableTorch(false)
                Logger.logDebug("CameraPreviewHelper", "Torch (flashlight) disabled (public)")
            } catch (e: Exception) {
                Logger.logWarning("CameraPreviewHelper", "Failed to disable torch: ${e.message}")
            }
        }
    }

    fun torchOn() {
        camera?.let { camera ->
            try {
                camera.cameraControl.enableTorch(true)
                Logger.logDebug("CameraPreviewHelper", "Torch (flashlight) enabled")
            } catch (e: Exception) {
                Logger.logWarning("CameraPreviewHelper", "Failed to enable torch: ${e.message}")
            }
        }
    }

    fun resetAutofocus() {
        // Zeroing the counter and the flag ends the 90-frame window that the analyzer checks.
        stuckFrameCount = 0
        refocusRequested = false
        camera?.let { camera ->
            try {
                // Cancel any active focus and reset to default (continuous autofocus)
                camera.cameraControl.cancelFocusAndMetering()
                Logger.logDebug("CameraPreviewHelper", "Autofocus reset to continuous (stuck focus recovery)")
            } catch (e: Exception) {
                Logger.logWarning("CameraPreviewHelper", "Failed to reset autofocus: ${e.message}")
            }
        }
    }

}
