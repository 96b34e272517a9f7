/*
 * Runs one palm capture on whichever thread executes this Runnable, then resumes a waiting
 * coroutine with the base64 vein image, or with null if anything threw. It marks the activity as
 * scanning and sets the audit config. It then builds a CaptureProcessor with the activity as
 * listener and starts the native capture using the decoded nonce. Finally, processFrames pulls
 * preview frames through the two suppliers until it returns.
 */
package org.fensatra.sdk

import org.fensatra.sdk.internal.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class PalmCaptureTask(
	private val activity: ScanActivity,
	private val auditValue: String,
	private val nonce: String,
	private val handle: Long,
	private val palmsDetected: Long,
	private val captureStatus: Long,
	private val isVerificationMode: Boolean,
	private val continuation: CancellableContinuation<String?>,
) : Runnable {
	override fun run() {
		try {
			// Set before processFrames so the IsScanningSupplier passed to it reads true while
			// frames are processed.
			activity.isScanning.set(true)
			activity.palmNative.setConfig("allow_audit", auditValue)
			val processor = CaptureProcessor(
				activity.palmNative,
				nonce,
				activity.livenessOnly,
				activity.livenessMode
			)
			processor.setListener(activity)
			val nonceBytes = processor.decodeNonce()
			// Capture type 5 is used for liveness-only scans, 4 otherwise
			val captureType = if (activity.livenessOnly) 5 else 4
			activity.palmNative.nativeCapture(handle, captureType, activity.livenessMode, nonceBytes)
			val veinImageBase64 = processor.processFrames(
				handle,
				palmsDetected,
				captureStatus,
				isVerificationMode,
				activity.needSide,
				IsScanningSupplier(activity),
				PreviewFrameSupplier(activity)
			)
			// Cleared before resuming, so the resumed coroutine never sees a stale scanning state.
			activity.isScanning.set(false)
			continuation.resume(veinImageBase64)
		} catch (exception: Exception) {
			// Any Exception from any step ends here, so the caller only learns of failure through
			// the null result.
			Logger.logErrorWithThrowable("AcmeKit-ScanActivity", "Error during PalmID capture", exception)
			activity.isScanning.set(false)
			continuation.resume(null)
		}
	}
}
