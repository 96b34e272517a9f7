package org.fensatra.sdk

import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Range
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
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
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.hypot
import org.fensatra.sdk.internal.CameraHelperHandle
import org.fensatra.sdk.internal.CameraStateListener
import org.fensatra.sdk.internal.CameraStateObserver
import org.fensatra.sdk.internal.FrameMetrics
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.ResolutionHelper
import org.fensatra.sdk.internal.ScanFrameResult
import org.fensatra.sdk.internal.SessionCaptureCallback

/**
 * Helper class for CameraX preview setup and frame analysis.
 */
public class CameraPreviewHelper(
	private val context: Context,
	private val lifecycleOwner: LifecycleOwner,
	private val previewView: PreviewView,
) : DefaultLifecycleObserver, CameraHelperHandle {

	/**
	 * One thread runs every analyzeFrame call in order. The frame counter and buffer pool handling
	 * are not built for concurrent analyzers.
	 */
	private val executor: ExecutorService = Executors.newSingleThreadExecutor()
	private var cameraProvider: ProcessCameraProvider? = null
	private var imageAnalysis: ImageAnalysis? = null
	private var camera: Camera? = null
	private val latestFrame = AtomicReference<ScanFrameResult?>(null)
	@Volatile private var frameListener: FrameMetrics? = null

	// Buffer pooling
	private val bufferPool = ConcurrentLinkedQueue<ByteArray>()
	@Volatile private var bufferSize = 0
	@Volatile private var released = false

	@Volatile private var stopped = false

	// Torch/autofocus state
	@Volatile private var torchCondition: (() -> Boolean)? = null
	@Volatile private var lastRefocusTime = 0L
	@Volatile private var stuckFrameCount = 0
	private var awaitingFocus = false

	// Cached preview aspect ratio (written on layout changes on the main thread, read by analyzer on executor thread)
	@Volatile
	private var aspectRatio: Float = 0f

	init {
		// Monitor layout changes to update the cached aspect ratio
		previewView.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
			if (view.width > 0 && view.height > 0) {
				// Width over height, so a portrait view gives a value below 1. It stays 0 until
				// the view has a non-zero size.
				aspectRatio = view.width.toFloat() / view.height
			}
		}
		// Read initial dimensions if already laid out
		if (previewView.width > 0 && previewView.height > 0) {
			aspectRatio = previewView.width.toFloat() / previewView.height
		}
	}

	/**
	 * Set the frame listener.
	 */
	public fun setFrameListener(listener: FrameMetrics?) {
		this.frameListener = listener
	}

	/**
	 * Initialize CameraX.
	 */
	public fun startPreview() {
		stopped = false
		// Removes the black cover that stopPreview puts over the last frame.
		previewView.foreground = null
		// Registered here and removed in stopPreview, so onResume only reapplies the torch while a
		// preview is meant to run.
		lifecycleOwner.lifecycle.addObserver(this)
		val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
		cameraProviderFuture.addListener({
			bindCamera(cameraProviderFuture)
		}, ContextCompat.getMainExecutor(context))
	}

	private fun bindCamera(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
		// stopPreview may have been called while the listener was queued.
		if (stopped) {
			Logger.info("CameraPreviewHelper", "startPreview listener fired after stopPreview — skipping bind")
			return
		}
		val cameraSelector: CameraSelector
		val preview: Preview
		try {
			// Use back camera explicitly, excluding telephoto cameras (typically >40mm equiv)
			cameraProvider = cameraProviderFuture.get()
			cameraSelector = selectBackCamera(cameraProvider)

			// Find the CameraInfo chosen by the selector
			val backCamInfo = cameraProvider?.let { cp ->
				cameraSelector.filter(cp.availableCameraInfos).firstOrNull()
			}
			// Prefer a fixed fps range at the reference fps (15 on low-RAM devices, else 30).
			// Otherwise fall back to the range with that upper bound and the highest lower bound.
			val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
			val isLowRamDevice = activityManager?.isLowRamDevice ?: false
			val referenceFps = if (isLowRamDevice) 15 else 30
			val targetFpsRange: Range<Int>? = findFpsRange(backCamInfo, referenceFps)

			// Use the shared 4:3 resolution so preview and analysis operate on same frame
			val sharedResolution = ResolutionHelper.sharedResolution(context)
			Logger.info("CameraPreviewHelper", "Camera shared resolution ${sharedResolution.width}x${sharedResolution.height}")

			val resolutionSelector = ResolutionSelector.Builder()
				.setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
				.setResolutionStrategy(
					ResolutionStrategy(
						sharedResolution,
						ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
					)
				)
				.build()

			preview = Preview.Builder()
				.setResolutionSelector(resolutionSelector)
				.apply {
					// When no suitable range is found, no AE fps option is set and the camera's
					// own default applies.
					targetFpsRange?.let { range ->
						Camera2Interop.Extender(this)
							.setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
					}
					Camera2Interop.Extender(this)
						.setSessionCaptureCallback(SessionCaptureCallback(this@CameraPreviewHelper))
				}
				.build()
				.also {
					it.setSurfaceProvider(previewView.surfaceProvider)
				}

			// Set up image analysis for frame processing
			val imageAnalysisBuilder = ImageAnalysis.Builder()
				.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
				.setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
				.setOutputImageRotationEnabled(true)
				.setTargetRotation(previewView.display?.rotation ?: Surface.ROTATION_0)
				.setResolutionSelector(resolutionSelector)
				.apply {
					targetFpsRange?.let { range ->
						Camera2Interop.Extender(this)
							.setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
					}
				}

			imageAnalysis = imageAnalysisBuilder.build()

			imageAnalysis?.setAnalyzer(executor) { imageProxy ->
				analyzeFrame(imageProxy)
			}
		} catch (e: Exception) {
			// Any setup failure returns before unbindAll, so a bound session from an earlier start
			// is left in place.
			Logger.error("CameraPreviewHelper", "Failed to initialize camera", e)
			return
		}

		try {
			// Rebinding replaces any earlier use cases. The non-null assertion below holds because
			// a failed build returned above.
			cameraProvider?.unbindAll()
			camera = cameraProvider?.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis!!)
			// Register observer for camera state changes
			camera?.cameraInfo?.cameraState?.observe(lifecycleOwner, CameraStateObserver(CameraStateListener(this)))
			// Only enable torch if a torchCondition has been set and is true (or not set)
			val shouldEnableTorch = torchCondition?.invoke() ?: true
			if (shouldEnableTorch) {
				enableTorch()
			} else {
				disableTorch()
			}
			Logger.info("CameraPreviewHelper", "Camera preview started successfully")
		} catch (e: Exception) {
			Logger.error("CameraPreviewHelper", "Failed to bind camera use cases", e)
		}
	}

	/**
	 * Analyze each frame and cache the latest Y/U/V planes.
	 */
	private fun analyzeFrame(imageProxy: ImageProxy) {
		// Guard: if we've been released, close the proxy and return immediately.
		if (released) {
			// Frames queued after release are still closed so CameraX can reclaim their images.
			imageProxy.close()
			return
		}

		// Recover from stuck fixed-focus if awaiting focus for too many frames
		if (awaitingFocus) {
			// 90 frames is about 3 seconds at 30 fps, but about 6 seconds when the low-RAM 15 fps
			// reference is in effect.
			stuckFrameCount++
			// After ~3 seconds of frames (at ~30fps), reset autofocus
			if (stuckFrameCount >= 90) {
				Logger.warn("CameraPreviewHelper", "Focus appears stuck, resetting autofocus")
				resetAutofocus()
			}
		}

		try {
			val yuvFrame = toYuvFrame(imageProxy)
			// Only the frame being replaced is recycled. The one just published stays out of the
			// pool until the next frame replaces it.
			val old = latestFrame.getAndSet(yuvFrame)
			if (old != null) {
				recycleBuffer(old)
			}
			// Every proxy is closed, on success and on error. With KEEP_ONLY_LATEST, an unclosed
			// proxy stops further frames from being delivered.
			imageProxy.close()
		} catch (e: Exception) {
			Logger.error("CameraPreviewHelper", "Error processing frame in analyzer", e)
			imageProxy.close()
		}
	}

	private fun toYuvFrame(image: ImageProxy): ScanFrameResult {
		val fullWidth = image.width
		val fullHeight = image.height
		val imageWidth = fullWidth
		val imageHeight = fullHeight
		val rotation = image.imageInfo.rotationDegrees

		// Crop the camera frame to the preview's aspect ratio.
		var cropOffsetX = 0
		var cropOffsetY = 0
		var cropWidth = imageWidth
		var cropHeight = imageHeight

		// Safety check: if aspectRatio is 0 (not yet laid out), skip the width crop
		val effectiveAspectRatio = aspectRatio

		if (effectiveAspectRatio > 0f) {
			// Crop width only when the preview is narrower than the camera frame.
			val targetWidth = (cropHeight * effectiveAspectRatio).toInt() / 2 * 2
			if (targetWidth in 2..<imageWidth) {
				cropWidth = targetWidth
				cropOffsetX = ((imageWidth - targetWidth) / 4) * 2
			}
		}

		// Crop height to 4/3 of the cropped width.
		val targetHeight = cropWidth * 4 / 3 / 2 * 2
		if (targetHeight in 2..<imageHeight) {
			cropHeight = targetHeight
			cropOffsetY = ((imageHeight - targetHeight) / 4) * 2
		}

		// Chroma rows are half the luma rows. The even offset makes this exact, e.g. 80 / 2 = 40.
		val uvCropOffsetY = cropOffsetY / 2

		val yPlane = image.planes[0]
		val uPlane = image.planes[1]
		val vPlane = image.planes[2]
		val yBuffer = yPlane.buffer.apply { rewind() }
		val uBuffer = uPlane.buffer.apply { rewind() }
		val vBuffer = vPlane.buffer.apply { rewind() }
		val yRowStride = yPlane.rowStride

		val outputWidth = cropWidth
		val outputHeight = cropHeight

		// Reallocate buffer pool if dimensions changed (e.g. first frame)
		val ySize = outputWidth * outputHeight
		// NV21 size is the Y plane plus half as many interleaved V/U bytes. For 240x320 that is
		// 76800 + 38400 = 115200.
		val totalSize = ySize + ySize / 2

		// A size change empties the pool. Pooled arrays of another size are never handed out.
		if (totalSize != bufferSize) {
			bufferPool.clear()
			bufferSize = totalSize
		}

		// Uses a pooled array only when its size matches this frame, else allocates one.
		val buffer = bufferPool.poll()?.takeIf { it.size == totalSize } ?: ByteArray(totalSize)

		val bufferSizeSufficient = yBuffer.remaining() >= outputWidth * fullHeight
		// The bulk copy needs rows with no padding and at least width times full height bytes.
		// Otherwise each row is read at its stride.
		val useBufferGet = yRowStride != outputWidth || !bufferSizeSufficient

		if (!useBufferGet) {
			// The Y plane has no row padding — the buffer can be copied in
			// a single bulk get().
			yBuffer.position(cropOffsetY * outputWidth)
			yBuffer.get(buffer, 0, ySize)
		} else {
			// Fallback: per-row Y read when stride != width or buffer is too small.
			for (row in 0 until outputHeight) {
				val srcOffset = (row + cropOffsetY) * yRowStride + cropOffsetX
				yBuffer.position(srcOffset)
				// The last row of a plane can be shorter than the stride, so the read is clipped
				// to what remains.
				val length = minOf(outputWidth, yBuffer.remaining())
				if (length <= 0) break
				yBuffer.get(buffer, row * outputWidth, length)
			}
		}

		// UV planes are half-size in each dimension.
		val uvHeight = outputHeight / 2
		val uvWidth = outputWidth / 2
		val uvCropOffsetX = cropOffsetX / 2
		// Write interleaved V/U pairs directly (NV21 format: sequential V/U bytes).
		// Normalize pixel stride to 1 and row stride to uvWidth in the loop, avoiding
		// an intermediate buffer allocation.
		var outIndex = ySize
		val uPixelStride = uPlane.pixelStride
		val vPixelStride = vPlane.pixelStride
		val uRowStride = uPlane.rowStride
		val vRowStride = vPlane.rowStride
		// Checks the index of the last sample read from each chroma plane. If both are within the
		// limit, the loop below can skip per-sample bounds checks.
		val uvBufferSizeSufficient = (uvCropOffsetY + uvHeight - 1) * vRowStride +
			(uvCropOffsetX + uvWidth - 1) * vPixelStride < vBuffer.limit() &&
			(uvCropOffsetY + uvHeight - 1) * uRowStride +
			(uvCropOffsetX + uvWidth - 1) * uPixelStride < uBuffer.limit()

		if (uvBufferSizeSufficient) {
			for (row in 0 until uvHeight) {
				val srcRowIndex = (row + uvCropOffsetY) * vRowStride
				val srcRowIndexU = (row + uvCropOffsetY) * uRowStride
				for (col in 0 until uvWidth) {
					val offset = col + uvCropOffsetX
					// NV21: V before U
					buffer[outIndex++] = vBuffer.get(srcRowIndex + offset * vPixelStride)
					buffer[outIndex++] = uBuffer.get(srcRowIndexU + offset * uPixelStride)
				}
			}
		} else {
			// Fallback: bounds check as safety net for devices with non-standard pixel strides
			for (row in 0 until uvHeight) {
				val srcRowIndex = (row + uvCropOffsetY) * vRowStride
				val srcRowIndexU = (row + uvCropOffsetY) * uRowStride
				for (col in 0 until uvWidth) {
					val offset = col + uvCropOffsetX
					val uIndex = srcRowIndexU + offset * uPixelStride
					val vIndex = srcRowIndex + offset * vPixelStride
					// A sample past the plane's limit is written as Byte.MIN_VALUE rather than
					// thrown.
					buffer[outIndex++] = if (vIndex < vBuffer.limit()) vBuffer.get(vIndex) else Byte.MIN_VALUE
					buffer[outIndex++] = if (uIndex < uBuffer.limit()) uBuffer.get(uIndex) else Byte.MIN_VALUE
				}
			}
		}

		return ScanFrameResult(buffer, outputWidth, outputHeight, rotation, fullHeight, cropOffsetY)
	}

	/** Return a ScanFrameResult's buffer to the pool for reuse. */
	private fun recycleBuffer(frame: ScanFrameResult) {
		val buffer = frame.bytes()
		// Keeps at most 4 arrays and drops any whose size no longer matches the current frame
		// size.
		if (buffer.size == bufferSize && bufferPool.size < 4) {
			bufferPool.offer(buffer)
		}
	}

	/**
	 * Stop camera and release resources.
	 */
	public fun stopPreview() {
		stopped = true
		lifecycleOwner.lifecycle.removeObserver(this)
		// Ensure torch is turned off before unbinding
		camera?.let {
			try {
				it.cameraControl.enableTorch(false)
				Logger.info("CameraPreviewHelper", "Torch (flashlight) disabled")
			} catch (e: Exception) {
				Logger.warn("CameraPreviewHelper", "Failed to disable torch: ${e.message}")
			}
		}
		// Clear cached frame data before unbinding
		latestFrame.set(null)
		bufferPool.clear()
		bufferSize = 0
		stuckFrameCount = 0
		awaitingFocus = false
		// The state observer added by startPreview goes with the camera; the next start adds one.
		camera?.cameraInfo?.cameraState?.removeObservers(lifecycleOwner)
		cameraProvider?.unbindAll()
		cameraProvider = null
		imageAnalysis = null
		camera = null
		// Black foreground hides the last preview frame until startPreview clears it.
		previewView.foreground = ColorDrawable(Color.BLACK)
		Logger.info("CameraPreviewHelper", "Camera preview stopped")
	}

	/**
	 * Enable flashlight (torch) on the camera.
	 */
	public fun enableTorch() {
		camera?.let {
			try {
				it.cameraControl.enableTorch(true)
				Logger.info("CameraPreviewHelper", "Torch (flashlight) enabled")
			} catch (e: Exception) {
				Logger.warn("CameraPreviewHelper", "Failed to enable torch: ${e.message}")
			}
		}
	}

	/**
	 * Disable flashlight (torch) on the camera.
	 */
	public fun disableTorch() {
		camera?.let {
			try {
				it.cameraControl.enableTorch(false)
				Logger.info("CameraPreviewHelper", "Torch (flashlight) disabled (public)")
			} catch (e: Exception) {
				Logger.warn("CameraPreviewHelper", "Failed to disable torch: ${e.message}")
			}
		}
	}

	// Alias of enableTorch
	public fun restoreTorch() {
		enableTorch()
	}

	/**
	 * Set a condition for torch: when it returns true (or no condition is set), torch is
	 * enabled at preview start and on resume; otherwise it is disabled.
	 */
	public fun setTorchCondition(condition: (() -> Boolean)?) {
		torchCondition = condition
	}

	/**
	 * Trigger a refocus at the center of the preview.
	 * Debounced: won't trigger again within 4 seconds.
	 */
	public fun triggerRefocus() {
		val now = System.currentTimeMillis()
		// lastRefocusTime starts at 0, so the first call always passes. Later calls within 4000 ms
		// are ignored.
		if (now - lastRefocusTime < 4000) return
		lastRefocusTime = now
		camera?.let {
			try {
				// Cancelling first clears any earlier metering so the centre point (0.5, 0.5 in
				// normalised view coordinates) replaces it.
				it.cameraControl.cancelFocusAndMetering()
				val factory = previewView.meteringPointFactory
				val centerPoint = factory.createPoint(0.5f, 0.5f)
				val action = FocusMeteringAction.Builder(centerPoint).build()
				// Awaited until the focus action completes, so a focus that never settles is reset.
				awaitingFocus = true
				it.cameraControl.startFocusAndMetering(action)
					.addListener({ awaitingFocus = false }, ContextCompat.getMainExecutor(context))
				Logger.info("CameraPreviewHelper", "Camera refocus triggered")
			} catch (e: Exception) {
				Logger.warn("CameraPreviewHelper", "Failed to trigger refocus: ${e.message}")
			}
		}
	}

	/**
	 * Reset autofocus to continuous mode when fixed focus appears stuck.
	 */
	public fun resetAutofocus() {
		// Zeroing the counter and the flag ends the 90-frame window counted in analyzeFrame.
		stuckFrameCount = 0
		awaitingFocus = false
		camera?.let {
			try {
				it.cameraControl.cancelFocusAndMetering()
				Logger.info("CameraPreviewHelper", "Autofocus reset to continuous (stuck focus recovery)")
			} catch (e: Exception) {
				Logger.warn("CameraPreviewHelper", "Failed to reset autofocus: ${e.message}")
			}
		}
	}

	/**
	 * Reapply torch setting according to the torch condition after lifecycle events.
	 */
	override fun onResume(owner: LifecycleOwner) {
		val shouldEnableTorch = torchCondition?.invoke() ?: true
		if (shouldEnableTorch) {
			enableTorch()
		} else {
			disableTorch()
		}
	}

	/**
	 * Release all resources. Call when the helper will no longer be used.
	 */
	public fun release() {
		released = true
		stopped = true
		executor.shutdown()
		try {
			// Waits up to 2 seconds for an in-flight frame before interrupting. The released flag
			// makes any later frame close at once.
			if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
				executor.shutdownNow()
			}
		} catch (e: InterruptedException) {
			executor.shutdownNow()
		}
	}

	companion object {

		/**
		 * Select the fixed fps range [reference, reference].
		 * Fallback: highest lower bound among ranges with matching upper bound (==[reference]).
		 */
		private fun findFpsRange(backCamInfo: CameraInfo?, reference: Int): Range<Int>? {
			// A missing camera info, or a failure reading the characteristic, yields null, and no
			// fps range is applied.
			val availableRanges: Array<Range<Int>>? = backCamInfo?.let {
				try {
					Camera2CameraInfo.from(it).getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
				} catch (e: Exception) {
					Logger.warn("CameraPreviewHelper", "Could not read AE fps ranges: ${e.message}")
					null
				}
			}
			if (availableRanges == null) return null

			// Ranges [15,30], [24,30] and [30,30] with reference 30 give [30,30]. Without it,
			// [24,30] beats [15,30].
			val exact = availableRanges.firstOrNull { it.lower == reference && it.upper == reference }
			if (exact != null) return exact

			// Choose the highest lower bound among those with upper == reference
			return availableRanges
				.filter { it.upper == reference }
				.maxByOrNull { it.lower }
		}

		/**
		 * Selects the back camera, excluding telephoto cameras (typically > 40mm equivalent).
		 */
		private fun selectBackCamera(cameraProvider: ProcessCameraProvider?): CameraSelector {
			if (cameraProvider == null) {
				Logger.warn("CameraPreviewHelper", "CameraProvider is null, using default back camera")
				return CameraSelector.DEFAULT_BACK_CAMERA
			}

			try {
				val availableCameras = cameraProvider.availableCameraInfos

				// Filter to only back cameras and exclude telephoto
				val backCameras = availableCameras.filter { cameraInfo ->
					cameraInfo.lensFacing == CameraSelector.LENS_FACING_BACK &&
					try {
						val camera2Info = Camera2CameraInfo.from(cameraInfo)
						val focalLengths = camera2Info.getCameraCharacteristic(
							CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
						)
						// Exclude telephoto: typically > 40mm equivalent
						if (focalLengths != null && focalLengths.isNotEmpty()) {
							// LENS_INFO_AVAILABLE_FOCAL_LENGTHS are physical millimetres; the longest
							// is put in 35 mm terms (times the full-frame diagonal, 43.27 mm, over
							// the sensor's; as it is without a sensor size) before the 40 mm check.
							val sensorSize = camera2Info.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
							val cropFactor = sensorSize?.let { 43.27f / hypot(it.width, it.height) } ?: 1f
							val maxFocal = (focalLengths.maxOrNull() ?: 0f) * cropFactor
							val isTelephoto = maxFocal > 40f

							if (isTelephoto) {
								Logger.info("CameraPreviewHelper", "Skipping telephoto camera with focal length: ${maxFocal}mm")
							} else {
								Logger.info("CameraPreviewHelper", "Found non-telephoto back camera with focal length: ${maxFocal}mm")
							}

							!isTelephoto
						} else {
							// Cameras that report no focal lengths are kept.
							true
						}
					} catch (e: Exception) {
						// If we can't read focal length, include it
						Logger.warn("CameraPreviewHelper", "Could not get focal length info for camera, including it: ${e.message}")
						true
					}
				}

				if (backCameras.isEmpty()) {
					Logger.warn("CameraPreviewHelper", "No non-telephoto back camera found, falling back to default back camera")
					// DEFAULT_BACK_CAMERA may be a telephoto lens. It is only the fallback when no
					// back camera passed the filter.
					return CameraSelector.DEFAULT_BACK_CAMERA
				}

				// Create a selector for the first non-telephoto back camera
				val selectedCameraId = Camera2CameraInfo.from(backCameras.first()).cameraId
				Logger.info("CameraPreviewHelper", "Selected non-telephoto back camera with ID: $selectedCameraId")

				return CameraSelector.Builder()
					.addCameraFilter { cameras ->
						cameras.filter { cameraInfo ->
							Camera2CameraInfo.from(cameraInfo).cameraId == selectedCameraId
						}
					}
					.build()
			} catch (e: Exception) {
				Logger.error("CameraPreviewHelper", "Error selecting non-telephoto camera, using default: ${e.message}", e)
				return CameraSelector.DEFAULT_BACK_CAMERA
			}
		}
	}
}
