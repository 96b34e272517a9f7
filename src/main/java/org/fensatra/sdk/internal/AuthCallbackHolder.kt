/*
 * Keeps one pending authentication callback and a counter that grows on each authenticate call,
 * both read and written under one lock. clearCallback empties the slot but leaves the counter
 * alone. Also decides whether a device is supported: it needs a camera, and more than 768 MB of
 * total memory when that can be read. Devices that pass start a native library prefetch.
 */
package org.fensatra.sdk.internal

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager

/**
 * Single-slot callback holder for the current authentication attempt.
 */
internal object AuthCallbackHolder {
    private val lock = Any()

    @Volatile private var callback: ((AuthenticationResult) -> Unit)? = null

    /** Increments on each [authenticate]. Guarded by [lock]. */
    @Volatile private var generation: Long = 0L

    fun currentCallback(): ((AuthenticationResult) -> Unit)? {
        synchronized(lock) {
            return callback
        }
    }

    fun currentGeneration(): Long {
        synchronized(lock) {
            return generation
        }
    }

    fun authenticate(callback: (AuthenticationResult) -> Unit) {
        synchronized(lock) {
            // A callback still in the slot is logged and then overwritten; it is never invoked
            // here.
            if (this.callback != null) {
                Logger.warn(
                    "VerySDKCore",
                    "authenticate() called while a previous callback is still pending. Old callback will be replaced."
                )
            }
            this.callback = callback
            // Grows even on replacement, so a saved currentGeneration() value that differs marks a
            // newer attempt.
            generation += 1
        }
    }

    fun clearCallback() {
        synchronized(lock) {
            callback = null
        }
    }

    fun isSupportedDevice(context: Context): Boolean {
        // Either camera feature counts.
        val camera =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
        if (!camera) return false
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Without an ActivityManager the memory check is skipped.
        if (am != null) {
            val info = ActivityManager.MemoryInfo()
            am.getMemoryInfo(info)
            // Whole-MB integer division: 805306368 bytes gives 768, which fails the check below.
            val ramMb = info.totalMem / (1024L * 1024L)
            if (ramMb <= 768L) return false
        }
        NativeLibManager.prefetch(context)
        return true
    }
}
