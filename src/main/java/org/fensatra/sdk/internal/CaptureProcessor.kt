/*
 * Runs the palm capture loop. Frames are pulled from a provider and fed to the native engine along
 * with the current gesture and touch points, and the engine's messages are then read to track palm
 * side, liveness and the capture result. processFrames drives this on the calling thread and
 * returns a Base64 image, an empty string or null; handlePalmDetected and restartCapture serve it.
 * Every UI update is posted to the main looper and delivered through the companion helpers to the
 * listener set by attach, which is read only when the post runs.
 */
package org.fensatra.sdk.internal

import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.fensatra.sdk.PalmNative
import org.fensatra.sdk.ScanActivity

/** Manages the palm capture polling loop and message processing. */
internal class CaptureProcessor(
    private val palmNative: PalmNative,
    private val nonce: String,
    private val verificationMode: Boolean,
    private val detectTime: Int
) {
    /**
     * Passed to every nativeCapture call, including restarts.
     */
    private val captureMode = if (verificationMode) 5 else 4
    /**
     * Set by attach; until then every notify helper does nothing, because each reads the listener
     * with a safe call.
     */
    private var listener: ScanCallbacks? = null
    /**
     * Listener callbacks are posted here so they run on the main thread rather than on the thread
     * running processFrames.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun attach(activity: ScanActivity) {
        listener = activity
    }

    private fun decodeNonce(): ByteArray {
        // Base64.decode throws IllegalArgumentException on input that is not valid Base64; the
        // nonce's UTF-8 bytes are used instead.
        return try { Base64.decode(nonce, Base64.DEFAULT) } catch (e: IllegalArgumentException) { nonce.toByteArray(Charsets.UTF_8) }
    }

    /**
     * The outer loop runs capture attempts, and the inner frames loop feeds one frame and reads
     * one message per pass. An attempt ends on a capture message, after too many liveness
     * failures, on a stop or on an interrupted wait. The result is the Base64 capture only when
     * the final status is 4 and liveness passed.
     */
    @Suppress("LongMethod")
    fun processFrames(
        handle: Long,
        palmsDetectedHandle: Long,
        frameResultHandle: Long,
        isVerification: Boolean,
        needSide: Int,
        isScanningProvider: () -> Boolean,
        frameProvider: () -> CameraFrame?,
        frameRecycler: (CameraFrame) -> Unit
    ): String? {
        Logger.d("VerySDK-CaptureProc", "processFrames: handle=$handle, isVerification=$isVerification, needSide=$needSide")
        val decodedNonce = decodeNonce()
        // One message is live at a time: each frame frees and replaces it in the inner finally,
        // and the outer finally frees the last one.
        var msg = palmNative.nativeCreatePalmMessage()
        // The -1 starting values make the first frame always send a frame-size notification.
        var lastWidth = -1
        var lastHeight = -1

        var capturedImage: ByteArray? = null
        var livenessPassed: Boolean? = null
        // Set by palm-detected messages and overwritten by a capture result's sidedness; it stays
        // -1 until one of them arrives.
        var side = -1
        var status = 0
        // The outer loop exits once a decision leaves restart false, which includes a failed
        // restartCapture.
        var restart = true

        try {
            while (restart) {
                restart = false
                // Per-attempt results reach the outer variables only after the frames loop, so
                // each restarted attempt starts clean.
                var attemptImage: ByteArray? = null
                var attemptLiveness: Boolean? = null
                var attemptStatus = 0
                var livenessFailures = 0
                side = -1

                frames@ while (true) {
                    if (!isScanningProvider()) break
                    val result = frameProvider()
                    if (result == null) {
                        try {
                            Thread.sleep(5)
                            continue
                        } catch (e: InterruptedException) {
                            // stop waiting for frames
                        }
                        // Reached only when the sleep was interrupted. The frames loop then ends,
                        // and the attempt is judged with what it has so far.
                        break
                    }

                    val gesture = palmNative.nativeGetGesture(handle)
                    val touchPoints = palmNative.nativeGetTouchPoints(handle)
                    // Shift the non-zero coordinates at indices 1 and 3 by the frame's offset
                    val offsetY = result.offsetY
                    if (offsetY != 0 && touchPoints != null && touchPoints.size >= 4) {
                        // Each coordinate is a Float's raw bits held in a Long, and a zero
                        // coordinate is left unchanged. Example: 120f with offsetY 40 is stored
                        // back as the bits of 160f.
                        val lx = Float.fromBits(touchPoints[1].toInt())
                        if (lx != 0f) touchPoints[1] = (lx + offsetY).toRawBits().toLong()
                        val ly = Float.fromBits(touchPoints[3].toInt())
                        if (ly != 0f) touchPoints[3] = (ly + offsetY).toRawBits().toLong()
                    }

                    val frame = palmNative.frameCreate()
                    palmNative.frameAddEncodedImage(frame, result.data, result.width, result.height, 2, 0)
                    palmNative.nativeProcessFrame(handle, frame, palmsDetectedHandle, frameResultHandle)
                    palmNative.frameFree(frame)

                    // The buffer is recycled only after the native frame holding result.data was
                    // processed and freed.
                    frameRecycler(result)

                    val width = result.width
                    // A positive displayHeight wins. For example, 640x480 with displayHeight 360
                    // reports 640x360, and with displayHeight 0 it reports 640x480.
                    val height = if (result.displayHeight > 0) result.displayHeight else result.height

                    if (width != lastWidth || height != lastHeight) {
                        lastWidth = width
                        lastHeight = height

                        mainHandler.post { notifyFrameSize(this, width, height) }
                    }

                    val flashReq = palmNative.nativeGetFlashRequest(handle)
                    if (flashReq != -1) mainHandler.post { notifyFlashRequest(this, flashReq) }

                    // In verification the last known side is shown once one is known
                    val displaySide = if (isVerification) {
                        if (side == -1) needSide else side
                    } else {
                        needSide
                    }

                    mainHandler.post { notifyGesture(this, gesture, displaySide, touchPoints) }

                    try {
                        // Waits for one engine message with a timeout of 10. Message types other
                        // than 1, 3, 7 and 11 are ignored.
                        palmNative.nativeWaitMessage(handle, msg, 10)
                        val messageType = palmNative.nativeGetMessageType(msg)
                        val messageStatus = palmNative.nativeGetMessageStatus(msg)
                        when (messageType) {
                            1 -> handlePalmDetected(palmsDetectedHandle, msg, isVerification, needSide, gesture, touchPoints) { side = it }
                            3, 7 -> {
                                Logger.d("VerySDK-CaptureProc", "CaptureResult/Finished messageStatus=$messageStatus")
                                val captureResult = palmNative.nativeCreateCaptureResult()
                                if (captureResult == 0L) {
                                    Logger.e("VerySDK-CaptureProc", "nativeCreateCaptureResult returned null pointer")
                                } else {
                                    try {
                                        // Image and side are read only when fetching the capture
                                        // result returns 0; otherwise attemptImage stays null.
                                        if (palmNative.nativeGetMessageCaptureResult(msg, captureResult) == 0) {
                                            attemptImage = palmNative.nativeGetCaptureResultData(captureResult)
                                            side = palmNative.nativeGetCaptureResultSidedness(captureResult)
                                        }
                                    } finally {
                                        // The capture result is freed whether or not reading
                                        // succeeded.
                                        palmNative.nativeFreeCaptureResult(captureResult)
                                    }
                                }
                                // Any non-zero message status gives status 5, which never counts
                                // as success.
                                attemptStatus = if (messageStatus == 0) 4 else 5
                                break@frames
                            }
                            11 -> {
                                val livenessStatus = palmNative.nativeGetMessageLivenessStatus(msg)
                                // Once liveness passes it stays passed: statuses 1, 0, 1 in a row
                                // yield false, true, true.
                                if (livenessStatus == 0) {
                                    attemptLiveness = true
                                } else if (attemptLiveness != true) {
                                    attemptLiveness = false
                                }
                                if (messageStatus != 0) {
                                    // This status re-issues the capture and keeps the frames loop
                                    // running without counting a failure; the return value of
                                    // nativeCapture is not checked here.
                                    if (messageStatus == 32777) {
                                        Logger.d("VerySDK-CaptureProc", "Liveness failed due to lost hand, retrying...")
                                        // The re-issued capture needs its own liveness pass.
                                        attemptLiveness = null
                                        palmNative.nativeCapture(handle, captureMode, detectTime, decodedNonce)
                                    } else if (++livenessFailures > 5) {
                                        Logger.e("VerySDK-CaptureProc", "Liveness check failed too many times")
                                        break@frames
                                    }
                                }
                            }
                        }
                    } finally {
                        palmNative.nativeFreeMessage(handle, msg)
                        // A fresh message is created even after the last frame; the outer finally
                        // frees it.
                        msg = palmNative.nativeCreatePalmMessage()
                    }
                }

                livenessPassed = attemptLiveness
                capturedImage = attemptImage
                status = attemptStatus

                // Sent after every attempt, with gesture 0 and no touch points.
                mainHandler.post { notifyPalmFrame(this, needSide) }
                // A stop skips all restart decisions, so the final check sees this attempt's
                // results.
                if (!isScanningProvider()) break

                // Enrollment needs the captured side to match needSide (-1 accepts either hand);
                // side stays -1 when no capture result was read.
                if (!isVerification && needSide != -1 && side != needSide) {
                    Logger.d("VerySDK-CaptureProc", "Side mismatch: got $side, need $needSide, restarting")
                    // If the restart fails, the wrong side's capture is not returned.
                    status = 0
                    restart = restartCapture(handle, decodedNonce)
                    continue
                }
                // On the success path restart stays false when liveness passed, so the outer loop
                // ends; otherwise another attempt starts.
                if (status == 4 && (capturedImage != null || verificationMode)) {
                    if (livenessPassed != true) {
                        Logger.d("VerySDK-CaptureProc", "Liveness did not pass (livenessPassed=$livenessPassed), restarting")
                        restart = restartCapture(handle, decodedNonce)
                    }
                    continue
                }
                Logger.d("VerySDK-CaptureProc", "Capture failed, status=$status, restarting")
                // Covers status 0 or 5, and status 4 without an image outside verificationMode.
                restart = restartCapture(handle, decodedNonce)
            }
        } finally {
            palmNative.nativeFreeMessage(handle, msg)
        }

        // isVerification steers only the decisions inside the loop; the empty-string result
        // depends on the constructor's verificationMode.
        if (status == 4 && livenessPassed == true) {
            if (capturedImage != null) return Base64.encodeToString(capturedImage, Base64.NO_WRAP)
            if (verificationMode) return ""
        }
        return null
    }

    private fun restartCapture(handle: Long, decodedNonce: ByteArray): Boolean {
        // Reuses the capture mode, detect time and decoded nonce. A false result stops the outer
        // loop.
        val status = palmNative.nativeCapture(handle, captureMode, detectTime, decodedNonce)
        if (status != 0) { Logger.e("VerySDK-CaptureProc", "Failed to restart capture, status=$status"); return false }
        return true
    }

    @Suppress("LongParameterList", "NestedBlockDepth")
    private fun handlePalmDetected(
        palmsDetectedHandle: Long,
        msg: Long,
        isVerification: Boolean,
        needSide: Int,
        gesture: Int,
        touchPoints: LongArray?,
        onSide: (Int) -> Unit
    ) {
        // A non-zero result means no palm data was read from the message, so nothing is reported.
        if (palmNative.nativeGetMessagePalmsDetected(msg, palmsDetectedHandle) != 0) return
        val hint = palmNative.nativeGetPalmDetectedAdjustment(palmsDetectedHandle)
        val sidedness = palmNative.nativeGetPalmDetectedSidedness(palmsDetectedHandle)
        // Example: sidedness 0.8 or 0.5 gives side 1, and 0.2 gives side 0.
        val detectedSide = if (sidedness >= 0.5f) 1 else 0
        onSide(detectedSide)

        // Outside 0.3 to 0.7 the side counts as certain. In verification that side is reported,
        // and no adjustment or gesture is sent for this message.
        if (isVerification && (sidedness < 0.3f || sidedness > 0.7f)) {
            mainHandler.post { notifyHandSide(this, detectedSide) }
            return
        }
        // In enrollment, a certain side that differs from needSide reports the wrong hand and
        // stops here; values from 0.3 to 0.7 fall through.
        if (!isVerification && needSide != -1 && (sidedness < 0.3f || sidedness > 0.7f)) {
            if (detectedSide != needSide) {
                mainHandler.post { notifyWrongHand(this, needSide) }
                return
            }
        }

        if (hint != 0) {
            // Verification shows the detected side, and enrollment shows the required one.
            val displaySide = if (isVerification && detectedSide != -1) detectedSide else needSide
            mainHandler.post { notifyAdjustment(this, hint, displaySide, needSide, gesture, touchPoints) }
        }

        // Hint 22 also triggers onDone, posted after the adjustment.
        if (hint == 22) mainHandler.post { notifyDone(this) }

        // No gesture frame is sent in enrollment when needSide is -1 and sidedness is not exactly
        // 0.5, because detectedSide is only ever 0 or 1.
        if (sidedness == 0.5f || isVerification || detectedSide == needSide) {
            val displaySide = if (isVerification && detectedSide != -1) detectedSide else needSide
            mainHandler.post { notifyGestureFrame(this, gesture, displaySide, touchPoints) }
        }
    }

    companion object {
        private fun notifyFrameSize(s: CaptureProcessor, width: Int, height: Int) {
            s.listener?.onFrameSize(width, height)
        }

        private fun notifyFlashRequest(s: CaptureProcessor, flashRequest: Int) {
            s.listener?.onFlashRequest(flashRequest)
        }

        private fun notifyGesture(s: CaptureProcessor, gesture: Int, side: Int, touchPoints: LongArray?) {
            // The side fills both side arguments, and the flag is true only for a positive
            // gesture.
            s.listener?.onGesture(gesture, side, side, gesture > 0, touchPoints)
        }

        private fun notifyPalmFrame(s: CaptureProcessor, side: Int) {
            s.listener?.onGesture(0, side, side, false, null)
        }

        private fun notifyHandSide(s: CaptureProcessor, side: Int) {
            s.listener?.onHandSide(side)
        }

        private fun notifyWrongHand(s: CaptureProcessor, needSide: Int) {
            s.listener?.onWrongHand(needSide)
        }

        @Suppress("LongParameterList")
        private fun notifyAdjustment(
            s: CaptureProcessor,
            hint: Int,
            side: Int,
            needSide: Int,
            gesture: Int,
            touchPoints: LongArray?
        ) {
            s.listener?.onAdjustment(hint, side, needSide, gesture, touchPoints)
        }

        private fun notifyDone(s: CaptureProcessor) {
            s.listener?.onDone()
        }

        private fun notifyGestureFrame(s: CaptureProcessor, gesture: Int, side: Int, touchPoints: LongArray?) {
            s.listener?.onGesture(gesture, side, side, gesture > 0, touchPoints)
        }
    }

}
