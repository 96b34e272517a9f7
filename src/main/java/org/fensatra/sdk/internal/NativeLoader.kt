package org.fensatra.sdk.internal

import org.fensatra.sdk.PalmNative

/**
 * Loads the `verysdk` native library and resolves its symbols from the given
 * fat `.so` via [PalmNative.nativeLoadGlobal]. Idempotent: once the load has
 * succeeded, later calls return immediately.
 */
internal class NativeLoader {

    internal fun loadNative(fatSoPath: String) {
        if (PalmNative.isLoaded()) return  // already loaded, no locking needed
        // Serialize the load so two concurrent first callers don't both load.
        synchronized(this) {
            if (PalmNative.isLoaded()) return  // another caller won the race
            try {
                // The JNI library must be loaded before nativeLoadGlobal can be called on a
                // PalmNative instance.
                System.loadLibrary("verysdk")
                if (!PalmNative().nativeLoadGlobal(fatSoPath)) throw UnsatisfiedLinkError("PalmAPISaas symbol resolution failed")
            } catch (e: UnsatisfiedLinkError) {
                throw RuntimeException("native lib load failed: ${e.message}", e)
            }
            // Marked only after both steps succeed, so a failed attempt leaves later calls free to
            // try again.
            PalmNative.markLoaded()
        }
    }
}
