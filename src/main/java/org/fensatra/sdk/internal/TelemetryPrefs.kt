/*
 * Stores and reads a per-sdkKey telemetry choice in private shared preferences. Entries are keyed
 * by the first 16 hex characters of the sdkKey's SHA-256 digest rather than the key itself. Both
 * methods must derive the same hash and use the same preferences name to agree.
 */
package org.fensatra.sdk.internal

import android.content.Context
import org.fensatra.sdk.LivenessCheckActivity

internal object TelemetryPrefs {
    /** Returns null if no choice is stored for this sdkKey. */
    fun isTelemetryEnabled(context: Context, sdkKey: String): Boolean? {
        if (sdkKey.isBlank()) return null
        val prefs = context.applicationContext.getSharedPreferences("very_ai_liveness_config_v1", Context.MODE_PRIVATE)
        val hash = java.security.MessageDigest.getInstance("SHA-256")
            .digest(sdkKey.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
        val key = "sendTelemetry.$hash"
        // The true default is never used, because the key's presence is checked first.
        return if (prefs.contains(key)) prefs.getBoolean(key, true) else null
    }

    fun setTelemetryEnabled(activity: LivenessCheckActivity, sdkKey: String, enabled: Boolean) {
        if (sdkKey.isBlank()) return
        val hash = java.security.MessageDigest.getInstance("SHA-256")
            .digest(sdkKey.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
        val prefs = activity.applicationContext.getSharedPreferences("very_ai_liveness_config_v1", Context.MODE_PRIVATE)
        // The ts entry records when the choice was saved; apply writes asynchronously.
        prefs.edit().putBoolean("sendTelemetry.$hash", enabled).putLong("sendTelemetry.$hash.ts", System.currentTimeMillis()).apply()
    }
}
