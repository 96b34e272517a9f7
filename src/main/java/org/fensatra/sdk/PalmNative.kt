/*
 * Kotlin binding to the native "verysdk" library; the companion loads it once, then resolves the
 * library at the given path through nativeLoadGlobal. loadLibrary must succeed before any external
 * function here is called. Native objects travel as Long handles, each made by a create call and
 * released by its matching free or destroy call, and callers own that pairing.
 */
package org.fensatra.sdk

class PalmNative {

    companion object {

        @Volatile
        private var loaded = false

        fun loadLibrary(fatSoPath: String) {
            if (loaded) return
            synchronized(this) {
                // This second check under the lock stops two threads that both passed the first
                // check from loading twice.
                if (loaded) return
                try {
                    System.loadLibrary("verysdk")
                    // A false result becomes UnsatisfiedLinkError so it is wrapped like a load
                    // failure; other throwables pass through unwrapped.
                    if (!PalmNative().nativeLoadGlobal(fatSoPath)) {
                        throw UnsatisfiedLinkError("PalmAPISaas symbol resolution failed")
                    }
                } catch (e: UnsatisfiedLinkError) {
                    throw RuntimeException("native lib load failed: ${e.message}", e)
                }
                // Set only after both steps succeed, so a failed attempt leaves it false and a
                // later call retries.
                loaded = true
            }
        }
    }

    external fun nativeLoadGlobal(path: String): Boolean
    external fun setConfig(key: String, value: String): Int
    external fun nativeCreate(): Long
    external fun nativeDestroy(handle: Long, timeout: Int): Int
    external fun nativeCapture(handle: Long, mode: Int, liveness: Int, nonce: ByteArray): Int

    external fun nativeProcessFrame(handle: Long, framePtr: Long, detectedPtr: Long, statusWrapperPtr: Long): Int

    external fun nativeGetGesture(handle: Long): Int
    external fun nativeGetTouchPoints(handle: Long): LongArray?

    external fun nativeGetFlashRequest(handle: Long): Int

    external fun nativeCreatePalmDetected(): Long
    external fun nativeFreePalmDetected(detectedPtr: Long)
    external fun nativeGetPalmDetectedAdjustment(detectedPtr: Long): Int
    external fun nativeGetPalmDetectedSidedness(detectedPtr: Long): Float

    external fun nativeCreatePalmCaptureStatus(): Long
    external fun nativeFreePalmCaptureStatus(statusPtr: Long)

    external fun nativeCreatePalmMessage(): Long
    external fun nativeWaitMessage(handle: Long, messagePtr: Long, timeout: Int): Int
    external fun nativeGetMessageType(messagePtr: Long): Int
    external fun nativeGetMessageStatus(messagePtr: Long): Int
    external fun nativeGetMessagePalmsDetected(messagePtr: Long, detectedPtr: Long): Int
    external fun nativeGetMessageCaptureResult(messagePtr: Long, resultPtr: Long): Int
    external fun nativeGetMessageLivenessStatus(messagePtr: Long): Int
    /**
     * Unlike the other free calls, releasing a message also needs the engine handle.
     */
    external fun nativeFreeMessage(handle: Long, messagePtr: Long): Int

    external fun nativeCreateCaptureResult(): Long
    external fun nativeGetCaptureResultData(resultPtr: Long): ByteArray
    external fun nativeGetCaptureResultSidedness(resultPtr: Long): Int
    external fun nativeFreeCaptureResult(resultPtr: Long)

    external fun frameCreate(): Long
    external fun frameAddEncodedImage(framePtr: Long, data: ByteArray, width: Int, height: Int, encode: Int, type: Int)
    external fun frameFree(ptr: Long)
}
