package org.fensatra.sdk.internal

import org.fensatra.sdk.PalmNative

/**
 * Loads the native library once and resolves its symbols from the given .so path.
 */
internal class NativeLibraryLoader {

    /** Loads the .so files; subsequent calls are no-ops. */
    fun loadNativeLibrary(fatSoPath: String) {
        // The check outside the lock skips locking once loaded; the check inside stops two threads
        // loading concurrently.
        if (PalmNative.isLoaded()) return
        synchronized(this) {
            if (PalmNative.isLoaded()) return
            try {
                System.loadLibrary("verysdk")
                if (!PalmNative().nativeLoadGlobal(fatSoPath)) {
                    throw UnsatisfiedLinkError("PalmAPISaas symbol resolution failed")
                }
            } catch (e: UnsatisfiedLinkError) {
                // Thrown before markLoaded, so a failed load is never marked and a later call
                // tries again.
                throw RuntimeException("native lib load failed: ${e.message}", e)
            }
            PalmNative.markLoaded()
        }
    }

}
