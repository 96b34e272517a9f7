/*
 * Runs a native palm capture session frame by frame. It takes NV21 frames, feeds them to the
 * native processor, reads one native message per frame, and posts gesture, flash, side and
 * adjustment updates to the listener on the main thread. processFrames blocks the calling thread
 * with short sleeps and runs rounds: an outer retry loop around an inner frame loop. Each round
 * ends on a capture result or finished message, too many liveness failures, an interrupt or
 * scanning stopping, and native capture is restarted when the side, liveness or status is wrong.
 * handlePalmDetected writes the detected side into an IntRef that the loop reads.
 */
package org.fensatra.sdk

import android.os.Handler
import android.os.Looper
import kotlin.jvm.internal.Ref

/**
 * Processes palm capture frames and handles the capture lifecycle.
 */
class PalmCaptureProcessor(
    private val palmNative: PalmNative,
    private val nonce: String,
    private val allowMissingImage: Boolean,
    private val livenessMode: Int
) {
    /**
     * Passed to nativeCapture on every restart, so both the lost-hand restart and restartCapture
     * use the same type.
     */
    private val captureType = if (allowMissingImage) 5 else 4
    private var callback: PalmCaptureListener? = null
    /**
     * Posting through this handler runs every listener call on the main looper, whatever thread
     * runs processFrames.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The field is typed PalmCaptureListener, so ScanActivity must implement it. Posted lambdas
     * read the field when they run, so a later change also affects updates already queued.
     */
    fun setCallback(callback: ScanActivity) { 
        this.callback = callback 
    }

    /**
     * If Base64 decoding throws IllegalArgumentException, the nonce's UTF-8 bytes are used
     * instead.
     */
    private fun getNonceBytes(): ByteArray {
        return try { android.util.Base64.decode(nonce, android.util.Base64.DEFAULT) } catch (e: IllegalArgumentException) { nonce.toByteArray() }
    }

    /**
     * Main frame processing loop
     */
    fun processFrames(
        palmSession: Long,
        detectedPtr: Long,
        statusPtr: Long,
        isVerification: Boolean,
        needSide: Int,
        isScanningProvider: () -> Boolean,
        frameProvider: () -> NV21Frame?
    ): String? {
        FileLogger.logDebug("VerySDK-CaptureProc", "processFrames: handle=$palmSession, isVerification=$isVerification, needSide=$needSide")
        
        // Decoded once and reused for every restart. The message handle is reused by every wait
        // and freed only after all rounds.
        val nonceBytes = getNonceBytes()
        val message = palmNative.nativeCreatePalmMessage()

        var needRetry = true
        var finalStatus = 0
        var isCaptureSuccess: Boolean? = null
        var capturedImage: ByteArray? = null
        // A shared holder so handlePalmDetected can write the side this loop reads. -1 means no
        // side is known yet.
        val detectedSide = Ref.IntRef().apply { element = -1 }

        while (needRetry) {
            // A new round starts only if a retry branch below sets this again.
            needRetry = false
            var roundImage: ByteArray? = null
            // Per-round state is reset so values from a failed round cannot leak into the next.
            detectedSide.element = -1
            var livenessPassed: Boolean? = null
            var livenessFailureCount = 0
            // Stays 0 unless a capture result or finished message arrives
            var roundStatus = 0

            frameLoop@ while (isScanningProvider()) {
                try { 
                    Thread.sleep(10) 
                } catch (e: InterruptedException) { 
                    // An interrupt leaves only the frame loop. The round is then judged with
                    // roundStatus 0, which falls into the failed-capture branch.
                    break 
                }

                // Get frame to process
                val frame = frameProvider()
                if (frame == null) {
                    try { 
                        Thread.sleep(30) 
                    } catch (e: InterruptedException) { 
                        break 
                    }
                    continue
                }

                val gesture = palmNative.nativeGetGesture(palmSession)
                val touchPoints = palmNative.nativeGetTouchPoints(palmSession)
                val image = palmNative.frameCreate()
                
                palmNative.frameAddEncodedImage(
                    image, 
                    frame.nv21, 
                    frame.width, 
                    frame.height, 
                    2,
                    0
                )
                
                palmNative.nativeProcessFrame(palmSession, image, detectedPtr, statusPtr)
                // The native frame is created and freed on each pass, and is freed only after
                // nativeProcessFrame has used it.
                palmNative.frameFree(image)
                
                val width = frame.width
                val height = frame.height
                mainHandler.post { callback?.onImageSizeUpdate(width, height) }

                // Handle flash requests
                val flashRequest = palmNative.nativeGetFlashRequest(palmSession)
                // -1 means no flash change is requested.
                if (flashRequest != -1) {
                    mainHandler.post { callback?.onFlashRequest(flashRequest) }
                }

                // Determine side for gesture display
                val gestureSide = if (isVerification && detectedSide.element != -1) {
                    detectedSide.element
                } else {
                    needSide
                }
                val isGestureActive = gesture > 0
                mainHandler.post { 
                    callback?.onGestureUpdate(gesture, gestureSide, gestureSide, isGestureActive, touchPoints) 
                }

                // Wait for message
                palmNative.nativeWaitMessage(palmSession, message, 10)
                val messageType = palmNative.nativeGetMessageType(message)
                val messageStatus = palmNative.nativeGetMessageStatus(message)

                when (messageType) {
                    1 -> { // PalmsDetected
                        handlePalmDetected(
                            detectedPtr, message, isVerification, 
                            needSide, gesture, touchPoints, detectedSide
                        )
                    }
                    11 -> { // Liveness
                        // A passing status sets true. Once true, later failing messages do not
                        // clear it, and a failure only turns null into false.
                        if (palmNative.nativeGetMessageLivenessStatus(message) == 0) {
                            livenessPassed = true
                        } else if (livenessPassed != true) {
                            livenessPassed = false
                        }
                        if (messageStatus != 0) {
                            // A lost hand resets liveness and reissues capture directly, without
                            // adding to the failure count.
                            if (messageStatus == 32777) { // Lost hand
                                FileLogger.logDebug("VerySDK-CaptureProc", "Liveness failed due to lost hand, retrying...")
                                // The restarted capture needs its own liveness pass.
                                livenessPassed = null
                                palmNative.nativeCapture(palmSession, captureType, livenessMode, nonceBytes)
                            } else {
                                // The count is per round. The sixth other failure ends the round
                                // with status 0, which leads to a restart.
                                livenessFailureCount++
                                if (livenessFailureCount > 5) {
                                    FileLogger.logError("VerySDK-CaptureProc", "Liveness check failed too many times")
                                    break@frameLoop
                                }
                            }
                        }
                    }
                    3, 7 -> { // CaptureResult or Finished
                        FileLogger.logDebug("VerySDK-CaptureProc", "CaptureResult/Finished messageStatus=$messageStatus")
                        
                        val latestResult = palmNative.nativeCreateCaptureResult()
                        // Image and side are read only on a 0 return. Otherwise the image stays
                        // null and the side keeps any value PalmsDetected wrote. The result is
                        // freed either way.
                        if (palmNative.nativeGetMessageCaptureResult(message, latestResult) == 0) {
                            roundImage = palmNative.nativeGetCaptureResultData(latestResult)
                            detectedSide.element = palmNative.nativeGetCaptureResultSidedness(latestResult)
                        }
                        palmNative.nativeFreeCaptureResult(latestResult)
                        // Only 4 can lead to a returned result. Any nonzero message status maps to
                        // 5.
                        roundStatus = if (messageStatus == 0) 4 else 5
                        break@frameLoop
                    }
                    else -> {}
                }
            }

            // Only the last round's values survive to the return.
            finalStatus = roundStatus
            isCaptureSuccess = livenessPassed
            capturedImage = roundImage

            // Clear gesture display
            mainHandler.post { callback?.onGestureUpdate(0, needSide, needSide, false, null) }

            // Decide whether to retry
            if (!isScanningProvider()) {
                // If scanning stopped, the last round is judged as it is. A status 4 round with
                // passed liveness still returns its image.
                break
            }

            // In signup the side check comes before the status check. For example, needSide 1 and
            // detected 0 restarts even after status 4.
            if (!isVerification && detectedSide.element != needSide) {
                // Wrong side for signup
                FileLogger.logDebug("VerySDK-CaptureProc", "Side mismatch: got ${detectedSide.element}, need $needSide, restarting")
                // If the restart fails, the wrong side's capture is not returned.
                finalStatus = 0
                needRetry = true
                if (!restartCapture(palmSession, nonceBytes)) {
                    needRetry = false
                    break
                }
            } else if (finalStatus == 4 && (capturedImage != null || allowMissingImage)) {
                // Success
                if (isCaptureSuccess == true) {
                    needRetry = false
                } else {
                    // Liveness failed, retry
                    FileLogger.logDebug("VerySDK-CaptureProc", "Liveness did not pass (livenessPassed=$isCaptureSuccess), restarting")
                    needRetry = true
                    // On restart failure the loop ends. The result is null because liveness did
                    // not pass.
                    if (!restartCapture(palmSession, nonceBytes)) {
                        needRetry = false
                        break
                    }
                }
            } else {
                // Capture failed, retry
                FileLogger.logDebug("VerySDK-CaptureProc", "Capture failed, status=$finalStatus, restarting")
                needRetry = true
                // On restart failure the loop ends. The status is not 4, so null is returned.
                if (!restartCapture(palmSession, nonceBytes)) {
                    needRetry = false
                    break
                }
            }
        }

        palmNative.nativeFreeMessage(palmSession, message)

        // Return result
        return if (finalStatus == 4 && isCaptureSuccess == true) {
            when {
                capturedImage != null -> android.util.Base64.encodeToString(
                    capturedImage, 
                    android.util.Base64.NO_WRAP
                )
                allowMissingImage -> ""
                else -> null
            }
        } else {
            null
        }
    }

    /**
     * Returns true only when nativeCapture returns 0. It reuses the constructor's type and
     * liveness mode with the same nonce bytes.
     */
    private fun restartCapture(palmSession: Long, nonceBytes: ByteArray): Boolean {
        val captureStatus = palmNative.nativeCapture(
            palmSession, 
            captureType, 
            livenessMode,
            nonceBytes
        )
        if (captureStatus != 0) {
            FileLogger.logError("VerySDK-CaptureProc", "Failed to restart capture, status=$captureStatus")
            return false
        }
        return true
    }

    private fun handlePalmDetected(
        detectedPtr: Long,
        message: Long,
        isVerification: Boolean,
        needSide: Int,
        gesture: Int,
        touchPoints: LongArray,
        detectedSide: Ref.IntRef
    ) {
        // A nonzero return means no detection was read, so no update is posted.
        if (palmNative.nativeGetMessagePalmsDetected(message, detectedPtr) != 0) return

        val hintId = palmNative.nativeGetPalmDetectedAdjustment(detectedPtr)
        val sidedness = palmNative.nativeGetPalmDetectedSidedness(detectedPtr)
        // The side here is always 0 or 1. For example, 0.6 gives side 1, but it is not confident
        // because it lies inside the 0.3 to 0.7 band.
        val side = if (sidedness >= 0.5f) 1 else 0
        detectedSide.element = side

        // Sidedness far from the middle counts as a confident side decision
        val isSideConfident = sidedness < 0.3f || sidedness > 0.7f

        // A confident side in verification only updates the overlay. Hints and gestures are
        // skipped for that message.
        if (isVerification && isSideConfident) {
            mainHandler.post { callback?.onOverlaySideUpdate(side) }
            return
        }

        // A confident wrong side in signup only posts the wrong-side notice and stops there.
        if (!isVerification && needSide != -1 && isSideConfident && side != needSide) {
            mainHandler.post { callback?.onWrongSideDetected(needSide) }
            return
        }

        if (hintId != 0) {
            // Because side is never -1 here, verification always uses the detected side.
            val adjustmentSide = if (isVerification && side != -1) side else needSide
            mainHandler.post { callback?.onAdjustmentUpdate(hintId, adjustmentSide, needSide, gesture, touchPoints) }
        }

        // Handle additional hints
        if (hintId == 22) {
            mainHandler.post { callback?.onRefocusRequest() }
        }

        // In signup an unconfident mismatch, such as 0.6 with needSide 0, posts no gesture update
        // here. The frame loop still posts its own gesture update.
        if (sidedness == 0.5f || isVerification || side == needSide) {
            val displaySide = if (isVerification && side != -1) side else needSide
            val isGestureActive = gesture > 0
            mainHandler.post {
                callback?.onGestureUpdate(gesture, displaySide, displaySide, isGestureActive, touchPoints)
            }
        }
    }
}
