/*
 * Runs one palm capture for ScanActivity and hands its outcome to a suspended caller through a
 * cancellable continuation. It configures the native client, starts native capture with a decoded
 * nonce, then lets PalmCaptureProcessor consume frames. palmDetectedHandle is true only while this
 * runs.
 */
package org.fensatra.sdk.internal

import kotlin.Result
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

import org.fensatra.sdk.ScanActivity

/**
 * Runnable that runs the PalmID capture and resumes the continuation with its result.
 */
internal class ScanCaptureTask(
    private val scanActivity: ScanActivity,
    private val allowAudit: String,
    private val palmSessionId: String,
    private val captureHandle: Ref.LongRef,
    private val startTime: Ref.LongRef,
    private val endTime: Ref.LongRef,
    private val useFallback: Boolean,
    private val continuation: CancellableContinuation<String?>
) : Runnable {
    
    override fun run() {
        try {
            // Mark PalmID capture as in-flight
            scanActivity.palmDetectedHandle.set(true)
            
            // Set allow_audit on the native client
            scanActivity.palmNative.setConfig("allow_audit", allowAudit)
            // Run the shared PalmCaptureProcessor.
            val processor = PalmCaptureProcessor(scanActivity.palmNative, palmSessionId, scanActivity.isLivenessOnly, scanActivity.livenessMode).apply {
                listener = scanActivity
            }
            // The nonce is decoded first because it is the last argument of nativeCapture.
            val nonce = processor.decodeNonce()
            
            // Device mode 5 for liveness-only, 4 otherwise
            val deviceMode = if (scanActivity.isLivenessOnly) 5 else 4
            // The Ref holders are read at call time, so values written into them before run() are
            // the ones used.
            scanActivity.palmNative.nativeCapture(
                captureHandle.element,
                deviceMode,
                scanActivity.livenessMode,
                nonce
            )
            
            // The three lambdas supply the capture camera, detach the preview and show each frame;
            // the last two are posted to the UI thread via runOnUiThread.
            val bio = processor.processFrames(
                captureHandle.element,
                startTime.element,
                endTime.element,
                useFallback,
                scanActivity.captureFlags,
                { scanActivity.cameraLifecycleManager.cameraForPalmCapture },
                { scanActivity.runOnUiThread { scanActivity.cameraLifecycleManager.detachPreviewFromLifecycle() } },
                { frame -> scanActivity.runOnUiThread { scanActivity.updatePreviewForRecognition(frame) } }
            )
            
            scanActivity.palmDetectedHandle.set(false)
            continuation.resumeWith(Result.success(bio))
        } catch (e: Exception) {
            Logger.log("VendorSDK-ScanActivity", "Error during PalmID capture", e)
            scanActivity.palmDetectedHandle.set(false)
            // Any exception, cancellation included, resumes with null rather than an exception, so
            // the caller sees null as failure.
            continuation.resumeWith(Result.success(null))
        }
    }
}
