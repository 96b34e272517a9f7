/*
 * Caches a telemetry on/off flag per SDK key in private shared preferences, keyed by a shortened
 * SHA-256 of the key. The setter writes the flag and its write time together. The getter returns
 * null when nothing is stored, and the freshness check uses the write time to accept values under
 * seven days old. Blank keys are neither stored nor read.
 */
package app.error

import android.content.Context
import java.security.MessageDigest

object TelemetryPrefs {

    private const val PREFS_NAME = "very_ai_liveness_config_v1"

    fun getSendTelemetry(context: Context, sdkKey: String): Boolean? {
        if (sdkKey.isBlank()) return null
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val keyName = "sendTelemetry.${hashSdkKey(sdkKey)}"
        // The default of true is never returned, because presence is checked first.
        return if (prefs.contains(keyName)) prefs.getBoolean(keyName, true) else null
    }

    fun setSendTelemetry(context: Context, sdkKey: String, value: Boolean) {
        if (sdkKey.isBlank()) return
        val keyHash = hashSdkKey(sdkKey)
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean("sendTelemetry.$keyHash", value)
            .putLong("sendTelemetry.$keyHash.ts", System.currentTimeMillis())
            .apply()
    }

    // True when a stored value exists and was written less than seven days ago.
    fun isTelemetryFresh(context: Context, sdkKey: String): Boolean {
        if (sdkKey.isBlank()) return false
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val keyName = "sendTelemetry.${hashSdkKey(sdkKey)}"
        if (!prefs.contains(keyName)) return false
        val lastRefreshAt = prefs.getLong("$keyName.ts", 0L)
        // A missing timestamp reads as 0 and counts as stale.
        if (lastRefreshAt == 0L) return false
        val ageMs = System.currentTimeMillis() - lastRefreshAt
        // The upper bound is 604,800,000 ms. A timestamp in the future gives a negative age, which
        // also counts as stale.
        return ageMs in 0 until (7L * 24 * 60 * 60 * 1000)
    }

    // First 16 hex characters of the key's SHA-256 digest.
    fun hashSdkKey(sdkKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hex = digest.digest(sdkKey.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        return hex.take(16)
    }
}
