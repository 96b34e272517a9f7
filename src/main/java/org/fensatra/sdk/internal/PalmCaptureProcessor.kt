package org.fensatra.sdk.internal

import android.os.Handler
import android.os.Looper
import android.util.Base64
import kotlin.text.Charsets
import org.fensatra.sdk.PalmNative
import org.fensatra.sdk.ScanActivity

/**
 * Drives one native palm capture. It feeds preview frames, polls native messages, and restarts
 * attempts until a capture with passed liveness arrives or scanning stops. Listener callbacks are
 * posted to the main thread.
 */
internal class PalmCaptureProcessor(
    private val palmNative: PalmNative,
    private val nonce: String,
    private val verification: Boolean,
    private val captureOptions: Int
) {
    /** Capture step passed to nativeCapture: 5 when verifying, 4 otherwise. */
    private val captureStep: Int = if (verification) 5 else 4
    /** Receives UI callbacks on the main thread */
    private var listener: ScanEventListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setListener(listener: ScanActivity?) {
        this.listener = listener
    }

    /**
     * Decodes the nonce as Base64; if that fails, falls back to its raw UTF-8 bytes.
     */
    private fun decodeNonce(): ByteArray {
        // A malformed Base64 string throws IllegalArgumentException, so any nonce string still
        // yields bytes.
        return try {
            Base64.decode(nonce, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            nonce.toByteArray(Charsets.UTF_8)
        }
    }

    /**
     * Main capture processing loop. Feeds preview frames to the native capture
     * and polls its messages until a final result is reached.
     *
     * @return Base64-encoded capture data on success, an empty string when a verification
     * capture passed without data, null on failure
     */
    fun processFrames(
        capturePtr: Long,
        leftHash: Long,
        rightHash: Long,
        isVerification: Boolean,
        needSide: Int,
        isScanningProvider: ScanCameraLookup,
        frameProvider: PreviewDetachAction,
        frameRecycler: CameraPreviewForwarder
    ): String? {
        Logger.d(TAG, "processFrames: handle=$capturePtr, isVerification=$isVerification, needSide=$needSide")

        val nonceBytes = decodeNonce()

        val messagePtr = palmNative.nativeCreatePalmMessage()
        // 4 means the final capture message had status 0, and 5 means it had a nonzero status. 0
        // means no final message was seen in this attempt.
        var state = 0
        var captureData: ByteArray? = null
        var livenessResult: Boolean? = null
        try {
            // Sidedness reported by palm detection or by the capture result
            var detectedSidedness = -1
            var lastWidth = -1
            var lastHeight = -1
            var restart = true
            // Each pass is one capture attempt. Only restartCapture sets restart, so a failed
            // native restart ends the loop with the last attempt's results.
            attemptLoop@ while (restart) {
                restart = false
                // Reset per attempt so that results from a rejected attempt never reach the return
                // check.
                state = 0
                captureData = null
                livenessResult = null
                detectedSidedness = -1
                var livenessRetryCount = 0

                // This inner loop runs until a final capture result or liveness failure leaves it
                mainCaptureLoop@ while (true) {
                    // Stopping scanning ends the attempt, and the check after this loop then
                    // leaves without restarting.
                    if (!isScanningProvider()) break@mainCaptureLoop

                    val previewFrame = frameProvider()
                    if (previewFrame == null) {
                        try {
                            // With no frame ready, wait briefly instead of spinning. An interrupt
                            // is a stop: it ends the capture and stays set for the caller.
                            Thread.sleep(5)
                        } catch (e: InterruptedException) {
                            Thread.currentThread().interrupt()
                            break@attemptLoop
                        }
                        continue@mainCaptureLoop
                    }

                    val gestureType = palmNative.nativeGetGesture(capturePtr)
                    // Touch points carry float bits in longs; shift the Y values by the frame's row offset
                    val touchPoints = palmNative.nativeGetTouchPoints(capturePtr)

                    // Indices 1 and 3 hold the two Y values. A zero Y is left unshifted. Example:
                    // Y 100.0 with rowOffset 40 becomes 140.0, stored back as raw float bits.
                    if (previewFrame.rowOffset != 0 && touchPoints != null && touchPoints.size >= 4) {
                        val fy1 = Float.fromBits(touchPoints[1].toInt())
                        if (fy1 != 0f) touchPoints[1] = (fy1 + previewFrame.rowOffset.toFloat()).toRawBits().toLong()
                        val fy2 = Float.fromBits(touchPoints[3].toInt())
                        if (fy2 != 0f) touchPoints[3] = (fy2 + previewFrame.rowOffset.toFloat()).toRawBits().toLong()
                    }

                    val framePtr = palmNative.frameCreate()
                    palmNative.frameAddEncodedImage(
                        framePtr, previewFrame.nv21, previewFrame.width, previewFrame.height,
                        2,
                        0
                    )

                    palmNative.nativeProcessFrame(capturePtr, framePtr, leftHash, rightHash)
                    // The native frame is freed and the preview buffer handed back at once;
                    // neither is used after this.
                    palmNative.frameFree(framePtr)
                    frameRecycler(previewFrame)

                    // Report the frame dimensions whenever they change
                    val currentWidth = previewFrame.width
                    // A positive displayHeight is reported in place of the buffer height.
                    val currentHeight = if (previewFrame.displayHeight > 0) previewFrame.displayHeight else previewFrame.height

                    if (currentWidth != lastWidth || currentHeight != lastHeight) {
                        mainHandler.post { listener?.onCountUpdated(currentWidth, currentHeight) }
                        lastWidth = currentWidth
                        lastHeight = currentHeight
                    }

                    // Forward any pending flashlight request
                    val reqFlash = palmNative.nativeGetFlashRequest(capturePtr)
                    // -1 means no pending request.
                    if (reqFlash != -1) {
                        mainHandler.post { listener?.onFlashRequest(reqFlash) }
                    }

                    // In verification the side follows palm detection once it is known. In
                    // registration it stays at needSide.
                    val polledSide = if (isVerification) {
                        if (detectedSidedness == -1) needSide else detectedSidedness
                    } else {
                        needSide
                    }
                    mainHandler.post { listener?.onFinalResult(gestureType, polledSide, polledSide, gestureType > 0, touchPoints) }

                    // Polls at most one message per frame, waiting up to 10 in the native call's
                    // units.
                    palmNative.nativeWaitMessage(capturePtr, messagePtr, 10)
                    val msgType = palmNative.nativeGetMessageType(messagePtr)
                    val msgStatus = palmNative.nativeGetMessageStatus(messagePtr)

                    when (msgType) {
                        // Palm detected — extract sidedness and adjustment feedback
                        MSG_TYPE_PALM_DETECTED -> {
                            handlePalmDetected(leftHash, messagePtr, isVerification, needSide, gestureType, touchPoints) {
                                detectedSidedness = it
                            }
                        }

                        // Capture result messages
                        3, 7 -> {
                            Logger.d(TAG, "CaptureResult/Finished messageStatus=$msgStatus")
                            val resultPtr = palmNative.nativeCreateCaptureResult()
                            if (resultPtr == 0L) {
                                Logger.e(TAG, "nativeCreateCaptureResult returned null pointer")
                            } else {
                                try {
                                    val status = palmNative.nativeGetMessageCaptureResult(messagePtr, resultPtr)
                                    if (status == 0) {
                                        captureData = palmNative.nativeGetCaptureResultData(resultPtr)
                                        // Sidedness from the capture result, used for the side check
                                        detectedSidedness = palmNative.nativeGetCaptureResultSidedness(resultPtr)
                                    }
                                } finally {
                                    palmNative.nativeFreeCaptureResult(resultPtr)
                                }
                            }
                            // Only status 0 counts as success. captureData may still be set when
                            // state becomes 5.
                            state = if (msgStatus == 0) 4 else 5
                            // Exit inner loop with the captured result
                            break@mainCaptureLoop
                        }

                        // Liveness result; a pass is not overwritten by a later failure
                        MSG_TYPE_LIVENESS_RESULT -> {
                            val livenessStatus = palmNative.nativeGetMessageLivenessStatus(messagePtr)
                            if (livenessStatus == 0) {
                                livenessResult = true
                            } else if (livenessResult != true) {
                                // Only mark as failed if we haven't already seen a pass
                                livenessResult = false
                            }
                            // Lost-hand failures re-arm capture and are not counted. Any other
                            // failure counts, and the sixth ends the attempt with state 0.
                            if (msgStatus != 0) {
                                if (msgStatus == STATUS_LIVENESS_LOST_HAND) {
                                    Logger.d(TAG, "Liveness failed due to lost hand, retrying...")
                                    // The status returned here is ignored; the loop keeps polling
                                    // either way. The restarted capture needs its own liveness pass.
                                    livenessResult = null
                                    palmNative.nativeCapture(capturePtr, captureStep, captureOptions, nonceBytes)
                                } else {
                                    livenessRetryCount++
                                    if (livenessRetryCount > 5) {
                                        Logger.e(TAG, "Liveness check failed too many times")
                                        break@mainCaptureLoop
                                    }
                                }
                            }
                        }
                    }
                }

                // Report the required side once the attempt ends
                mainHandler.post { listener?.onFinalResult(0, needSide, needSide, false, null) }

                // Checked again so that a stop during the attempt does not trigger a restart.
                if (!isScanningProvider()) break@attemptLoop

                // For registration: check the detected side against the needed side first (before liveness).
                // If it is the wrong side, restart capture silently.
                if (!isVerification && detectedSidedness != needSide) {
                    Logger.d(TAG, "Side mismatch: got $detectedSidedness, need $needSide, restarting")
                    // If the restart fails, the wrong side's capture is not returned.
                    state = 0
                    restart = restartCapture(capturePtr, nonceBytes)
                    continue@attemptLoop
                }

                // Verification may succeed without capture data, but registration requires it.
                if (state != 4 || (captureData == null && !verification)) {
                    Logger.d(TAG, "Capture failed, status=$state, restarting")
                    restart = restartCapture(capturePtr, nonceBytes)
                    continue@attemptLoop
                }

                if (livenessResult != true) {
                    Logger.d(TAG, "Liveness did not pass (livenessPassed=$livenessResult), restarting")
                    restart = restartCapture(capturePtr, nonceBytes)
                }
            }
        } finally {
            palmNative.nativeFreeMessage(capturePtr, messagePtr)
        }

        // Both a final status of 0 and a liveness pass are required; anything else returns null.
        if (state == 4 && livenessResult == true) {
            if (captureData != null) return Base64.encodeToString(captureData, Base64.NO_WRAP)
            if (verification) return ""
        }
        return null
    }

    /**
     * Restarts the native capture.
     * Returns true if restart succeeded, false if the native call failed.
     */
    private fun restartCapture(capturePtr: Long, nonceBytes: ByteArray): Boolean {
        // Re-arms with the same step, options and nonce bytes as the running capture.
        val status = palmNative.nativeCapture(capturePtr, captureStep, captureOptions, nonceBytes)
        if (status != 0) {
            Logger.e(TAG, "Failed to restart capture, status=$status")
            return false
        }
        return true
    }

    /**
     * Processes a PALM_DETECTED message: extracts sidedness and surfaces
     * hand-adjustment feedback via the listener.
     */
    private fun handlePalmDetected(
        palmsPtr: Long,
        messagePtr: Long,
        verification: Boolean,
        needSide: Int,
        gestureType: Int,
        touchPoints: LongArray?,
        setSidedness: (Int) -> Unit
    ) {
        if (palmNative.nativeGetMessagePalmsDetected(messagePtr, palmsPtr) != 0) return

        val adjResult = palmNative.nativeGetPalmDetectedAdjustment(palmsPtr)
        val palmsSidedness = palmNative.nativeGetPalmDetectedSidedness(palmsPtr)
        // A score of 0.5 or above maps to side 1, and anything lower maps to side 0. Example: 0.62
        // gives 1 and 0.41 gives 0.
        val detectedSide = if (palmsSidedness >= 0.5f) 1 else 0
        setSidedness(detectedSide)

        // Scores from 0.3 to 0.7 count as uncertain, so only scores outside that band raise this
        // error or the mismatch notice below. Example: 0.2 is confident, 0.5 is not.
        if (verification && (palmsSidedness < 0.3f || palmsSidedness > 0.7f)) {
            mainHandler.post { listener?.onError(detectedSide) }
            return
        }

        // For register: if the selected side mismatches what the
        // native SDK sees, tell the frontend and skip the remaining feedback.
        if (!verification && needSide != -1 &&
            (palmsSidedness < 0.3f || palmsSidedness > 0.7f) &&
            detectedSide != needSide
        ) {
            mainHandler.post { listener?.onStatusChanged(needSide) }
            return
        }

        // Notify the UI with the native hand adjustment result
        if (adjResult != 0) {
            val emitSide = if (verification && detectedSide != -1) detectedSide else needSide
            mainHandler.post { listener?.onHandAdjustmentResult(adjResult, emitSide, needSide, gestureType, touchPoints) }
        }

        if (adjResult == RESULT_CAPTURE_SUCCESSFUL) {
            mainHandler.post { listener?.onProcessComplete() }
        }

        // Exactly 0.5 is treated as ambiguous, so the UI still gets the side even though
        // detectedSide is 1.
        if (palmsSidedness == 0.5f || verification || detectedSide == needSide) {
            val authNeedSide = if (verification && detectedSide != -1) detectedSide else needSide
            mainHandler.post { listener?.onFinalResult(gestureType, authNeedSide, authNeedSide, gestureType > 0, touchPoints) }
        }
    }

    private companion object {
        const val TAG = "VerySDK-CaptureProc"
        const val MSG_TYPE_PALM_DETECTED = 1
        const val MSG_TYPE_LIVENESS_RESULT = 11
        const val STATUS_LIVENESS_LOST_HAND = 32777
        const val RESULT_CAPTURE_SUCCESSFUL = 22
    }
}
