package org.fensatra.sdk

import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.fensatra.liveness.VeryLivenessMode
import org.fensatra.sdk.internal.Logger

/**
 * Processes camera frames through the palm SDK and captures palm data.
 * Frames are processed on the calling thread; UI updates are posted to the main thread.
 */
internal class CaptureProcessor(
    private val palmNative: PalmNative,
    private val nonce: String,
    private val allowEmptyResult: Boolean,
    private val livenessMode: Int = VeryLivenessMode.TOUCH.nativeValue
) {
    /**
     * The same mode is used for the liveness retry and every restart, so all attempts capture the
     * same way.
     */
    private val captureMode = if (allowEmptyResult) 5 else 4
    private var listener: PalmCaptureListener? = null
    /**
     * All listener callbacks are posted here because frames are processed off the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posted callbacks read the listener when they run, so clearing it stops updates already
     * queued.
     */
    fun setListener(listener: ScanActivity?) {
        this.listener = listener
    }

    /**
     * A nonce that is not valid Base64 is passed as its raw UTF-8 bytes.
     */
    internal fun decodeNonce(): ByteArray = try {
        Base64.decode(nonce, Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
        nonce.toByteArray()
    }

    /**
     * Processes frames until capture completes, fails, or scanning is interrupted.
     *
     * @param handle native capture handle
     * @param palmsDetected native palms-detected handle, also passed to frame processing
     * @param captureStatus native capture-status handle, passed to frame processing
     * @param isVerificationMode true for verification, false for enrollment
     * @param preferredSide expected hand side
     * @param isScanningProvider provides a boolean value indicating if scanning should be continued
     * @param frameProvider provides the next image analysis result to be processed
     * @return base64-encoded capture data, empty string if empty results are allowed and no data was captured, null on failure
     */
    fun processFrames(
        handle: Long,
        palmsDetected: Long,
        captureStatus: Long,
        isVerificationMode: Boolean,
        preferredSide: Int,
        isScanningProvider: () -> Boolean,
        frameProvider: () -> FrameData?
    ): String? {
        Logger.debug("VerySDK-CaptureProc", "processFrames: handle=$handle, isVerification=$isVerificationMode, needSide=$preferredSide")

        val nonceBytes = decodeNonce()
        val message = palmNative.nativeCreatePalmMessage()
        var status = 0
        var captureResultData: ByteArray? = null
        var actualSide = -1 // Default to invalid
        var livenessPassed: Boolean? = null

        // Each pass is one capture attempt; the loop repeats while a restart succeeds
        while (true) {
            // Reset per attempt so data, side or liveness from a failed attempt cannot make a
            // restarted attempt look successful.
            captureResultData = null
            actualSide = -1
            livenessPassed = null
            var livenessErrorCount = 0
            status = 0

            // Inner loop continues until capture completes (success or failure) or scanning stops
            scanning@ while (isScanningProvider()) {
                try {
                    // Sleep briefly before checking for new frames
                    Thread.sleep(10)
                } catch (e: InterruptedException) {
                    break@scanning
                }

                val frameResult = frameProvider()
                if (frameResult == null) {
                    // No frame available, sleep a bit and try again
                    try {
                        Thread.sleep(30)
                    } catch (e: InterruptedException) {
                        break@scanning
                    }
                    continue@scanning
                }

                val gesture = palmNative.nativeGetGesture(handle)
                val touchPoints = palmNative.nativeGetTouchPoints(handle)

                palmNative.frameCreate().let { frame ->
                    palmNative.frameAddEncodedImage(
                        frame, frameResult.nv21,
                        frameResult.width,
                        frameResult.height,
                        2, 0
                    )

                    // The frame is freed right after processing; it must not be used outside this
                    // block.
                    palmNative.nativeProcessFrame(handle, frame, palmsDetected, captureStatus)
                    palmNative.frameFree(frame)

                    // Update image size
                    val imageWidth = frameResult.width
                    val imageHeight = frameResult.height
                    mainHandler.post {
                        listener?.onImageSizeUpdate(imageWidth, imageHeight)
                    }
                }

                // Check for flash requests first
                val flashRequest = palmNative.nativeGetFlashRequest(handle)
                // -1 means no flash change is requested for this frame.
                if (flashRequest != -1) {
                    mainHandler.post {
                        listener?.onFlashRequest(flashRequest)
                    }
                }

                // Gesture update shows hand side instructions depending on the mode:
                // - Enrollment: Shows user the specific side they should focus on
                // - Verification: Shows user which side was actually detected once one is known
                val displaySide = if (isVerificationMode && actualSide != -1) {
                    actualSide // Show detected side for verification mode
                } else {
                    preferredSide // Show required side for enrollment mode
                }
                mainHandler.post {
                    listener?.onGestureUpdate(gesture, displaySide, displaySide, gesture > 0, touchPoints)
                }

                // The same message object is reused for every wait across all attempts.
                palmNative.nativeWaitMessage(handle, message, 10)

                val messageType = palmNative.nativeGetMessageType(message)
                val messageStatus = palmNative.nativeGetMessageStatus(message)

                when (messageType) {
                    // Palm detected
                    1 -> {
                        handlePalmDetected(
                            palmsDetected, message, isVerificationMode, preferredSide, gesture, touchPoints,
                            { actualSide = it })
                    }
                    // Liveness
                    11 -> {
                        // Liveness is sticky within an attempt: a later failing liveness message
                        // cannot undo an earlier pass.
                        if (palmNative.nativeGetMessageLivenessStatus(message) == 0) {
                            livenessPassed = true
                        } else if (livenessPassed != true) {
                            // Once passed, liveness stays passed for this attempt
                            livenessPassed = false
                        }

                        if (messageStatus != 0) {
                            // A lost-hand liveness failure restarts capture without counting
                            // toward the liveness error limit.
                            if (messageStatus == 32777) {
                                Logger.debug("VerySDK-CaptureProc", "Liveness failed due to lost hand, retrying...")

                                // Restart capture; the result is not checked here. The restarted
                                // capture needs its own liveness pass.
                                livenessPassed = null
                                palmNative.nativeCapture(handle, captureMode, livenessMode, nonceBytes)
                                continue@scanning
                            }

                            // Prefix increment with "> 5" breaks on the sixth non-zero liveness
                            // status in one attempt. Status is still 0 then, so the retry logic
                            // below takes the failure branch and restarts.
                            if (++livenessErrorCount > 5) { // Max amount of liveness checks = 5
                                Logger.error("VerySDK-CaptureProc", "Liveness check failed too many times")
                                break@scanning
                            }
                        }
                    }
                    // Capture result / finished
                    3, 7 -> {
                        Logger.debug("VerySDK-CaptureProc", "CaptureResult/Finished messageStatus=$messageStatus")
                        val result = palmNative.nativeCreateCaptureResult()
                        // Data and side are read only when the result is available. Otherwise data
                        // stays null and side stays -1.
                        if (palmNative.nativeGetMessageCaptureResult(message, result) == 0) {
                            captureResultData = palmNative.nativeGetCaptureResultData(result)
                            actualSide = palmNative.nativeGetCaptureResultSidedness(result)
                        }
                        // The result is freed whether or not it could be read.
                        palmNative.nativeFreeCaptureResult(result)
                        // Map final status: 4 on success, 5 otherwise
                        status = if (messageStatus == 0) 4 else 5
                        break@scanning
                    }
                }
            }

            // Clears the on-screen gesture once an attempt ends, whatever its outcome.
            mainHandler.post { listener?.onGestureUpdate(0, preferredSide, preferredSide, false, null) }

            //Capture process has been interrupted
            if (!isScanningProvider()) {
                break
            }

            // Side mismatch only matters for enrollment mode
            val sideMismatch = actualSide != preferredSide && !isVerificationMode

            // Determine if we should restart the capture
            val shouldRestart = when {
                // Retry if side was wrong (only for enrollment)
                sideMismatch -> {
                    Logger.debug("VerySDK-CaptureProc", "Side mismatch: got $actualSide, need $preferredSide, restarting")
                    // A failed restart returns false, which ends the retry loop instead of
                    // spinning on a dead capture; status 0 then keeps the wrong side's capture
                    // from being returned.
                    status = 0
                    restartCapture(handle, nonceBytes)
                }

                // Retry if successful but liveness failed
                status == 4 &&
                        (captureResultData != null || allowEmptyResult) -> {
                    if (livenessPassed == true) {
                        false // Success! Don't retry
                    } else {
                        Logger.debug("VerySDK-CaptureProc", "Liveness did not pass (livenessPassed=$livenessPassed), restarting")
                        restartCapture(handle, nonceBytes)
                    }
                }

                // Retry if capture failed for other reasons
                else -> {
                    Logger.debug("VerySDK-CaptureProc", "Capture failed, status=$status, restarting")
                    restartCapture(handle, nonceBytes)
                }
            }

            if (!shouldRestart) {
                break // Exit retry loop
            }
            // Otherwise continue scanning
        }

        // Free the message resources
        palmNative.nativeFreeMessage(handle, message)

        // Return base64-encoded data if available and we have successful capture
        if (status == 4 && livenessPassed == true) {
            return if (captureResultData != null) {
                Base64.encodeToString(captureResultData, Base64.NO_WRAP)
            } else if (allowEmptyResult) {
                "" // Return empty string for successful captures without data
            } else {
                null
            }
        }

        return null
    }

    /**
     * Safely restart capture with error logging
     * @return true if restart was successful, false otherwise
     */
    private fun restartCapture(handle: Long, nonceBytes: ByteArray): Boolean {
        val restartStatus = palmNative.nativeCapture(handle, captureMode, livenessMode, nonceBytes)
        if (restartStatus != 0) {
            Logger.error("VerySDK-CaptureProc", "Failed to restart capture, status=$restartStatus")
            return false
        }
        return true
    }

    private fun handlePalmDetected(
        palmsDetected: Long,
        message: Long,
        isVerificationMode: Boolean,
        preferredSide: Int,
        gesture: Int,
        touchPoints: LongArray?,
        sidednessSetter: (Int) -> Unit
    ) {
        // If the palms-detected data cannot be read, the side is not updated and nothing is
        // posted.
        if (palmNative.nativeGetMessagePalmsDetected(message, palmsDetected) == 0) {
            val adjustment = palmNative.nativeGetPalmDetectedAdjustment(palmsDetected)

            val sidedness = palmNative.nativeGetPalmDetectedSidedness(palmsDetected)
            // Values of 0.5 and above map to side 1. For example, 0.62 gives side 1 but is not
            // confident, since it lies inside 0.3..0.7.
            val actualSide = if (sidedness >= 0.5f) 1 else 0

            sidednessSetter(actualSide)

            // Confident means outside 0.3..0.7. A confident verification detection returns early,
            // skipping adjustment, refocus and gesture updates.
            if (isVerificationMode && (sidedness < 0.3f || sidedness > 0.7f)) {
                mainHandler.post {
                    listener?.onOverlaySideUpdate(actualSide)
                }
                return
            }

            // In enrollment mode, report a confidently detected wrong side
            if (!isVerificationMode && preferredSide != -1 &&
                (sidedness < 0.3f || sidedness > 0.7f) && actualSide != preferredSide
            ) {
                mainHandler.post {
                    listener?.onWrongSideDetected(preferredSide)
                }
                return
            }

            // Handle adjustment updates
            if (adjustment != 0) {
                val displaySide = if (isVerificationMode && actualSide != -1) actualSide else preferredSide
                mainHandler.post {
                    listener?.onAdjustmentUpdate(adjustment, displaySide, preferredSide, gesture, touchPoints)
                }
            }

            // If adjustment is REFOCUS
            if (adjustment == 22) {
                mainHandler.post {
                    listener?.onRefocusRequest()
                }
            }

            // Update the gesture when the side is undecided, in verification mode,
            // or when the detected side matches the expected side
            val shouldUpdateGesture = sidedness == 0.5f || isVerificationMode || actualSide == preferredSide
            if (shouldUpdateGesture) {
                // In verification mode show the detected side, otherwise the preferred side
                val displaySide = if (isVerificationMode && actualSide != -1) actualSide else preferredSide
                mainHandler.post {
                    listener?.onGestureUpdate(gesture, displaySide, displaySide, gesture > 0, touchPoints)
                }
            }
        }
    }
}
