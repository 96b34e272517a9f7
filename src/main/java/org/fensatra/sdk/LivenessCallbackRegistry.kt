/*
 * Keeps a single pending result callback with a count of registrations, and checks whether the
 * device can run the liveness check. Every read and write of both fields takes the same lock;
 * registering while a callback is pending logs a warning and replaces it, and each registration
 * adds one to the count.
 */
package org.fensatra.sdk

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.NativeLibManager

object LivenessCallbackRegistry {
    private val lock = Any()

    @Volatile
    private var callback: ((VeryResult) -> Unit)? = null

    @Volatile
    private var requestCount = 0L

    fun getCallback(): ((VeryResult) -> Unit)? = synchronized(lock) { callback }

    fun getRequestCount(): Long = synchronized(lock) { requestCount }

    fun clearCallback() { synchronized(lock) { callback = null } }

    fun registerCallback(newCallback: (VeryResult) -> Unit) {
        synchronized(lock) {
            if (callback != null) {
                Logger.logWarning("VerySDKCore", "VeryAILiveness.check() called while a previous callback is still pending. Old callback will be replaced.")
            }
            callback = newCallback
            requestCount++
        }
    }

    fun isDeviceSupported(context: Context): Boolean {
        val pm = context.packageManager

        val hasCameraSystem =
            pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ||
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)

        if (!hasCameraSystem) return false

        // Devices with 768 MB of RAM or less are not supported
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (activityManager != null) {
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            // totalMem is in bytes; dividing by 1048576 truncates to whole MiB, so 805306368 bytes
            // gives 768 and is rejected, while 769 MiB passes. Without an ActivityManager this
            // check is skipped.
            if (memInfo.totalMem / 1048576 <= 768L) return false
        }

        NativeLibManager.prefetch(context)

        return true
    }
}
