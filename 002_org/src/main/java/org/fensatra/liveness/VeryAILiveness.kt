/*
 * Starts a liveness-only scan: check rejects a blank key, runs its setup calls in a fixed order,
 * then launches LivenessCheckActivity with the config and display flags as Intent extras. check
 * returns nothing, so the scan result reaches the caller only through the callback it was given.
 * prefetch repeats check's warmup call so that step can run earlier on its own, and isSupported is
 * a plain query.
 */
package org.fensatra.liveness

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.fensatra.sdk.LivenessCheckActivity
import org.fensatra.sdk.VeryResult
import org.fensatra.sdk.internal.b2
import org.fensatra.sdk.internal.h4
import org.fensatra.sdk.internal.k0
import org.fensatra.sdk.internal.k1
import org.fensatra.sdk.internal.k4

/**
 * Standalone liveness-check entry point.
 */
object VeryAILiveness {

    /**
     * Runs the liveness-only flow. The callback receives the [VeryResult] of the scan,
     * or an error result (code `"5008"`) when the SDK key is blank.
     */
    @JvmStatic
    fun check(
        context: Context,
        config: VeryLivenessConfig,
        callback: (VeryResult) -> Unit,
    ) {
        // A blank key is reported through the callback with code 5008, and none of the setup calls
        // or the launch run.
        if (config.sdkKey.isBlank()) {
            callback(
                VeryResult(
                    status = "error",
                    message = "",
                    errorCode = "5008",
                    errorMessage = "SDK key is required. Set config.sdkKey before calling check().",
                ),
            )
            return
        }

        b2.a(config.debugLogging)
        b2.a(context)

        b2.b("VeryAILiveness", "check() entered")

        // Initialize shared SDK state with the SDK key.
        k4.a(context, config.sdkKey)

        // Register the callback before the activity is launched.
        h4.a(callback)

        // Same engine warmup as prefetch().
        k1.a.c(context)

        // Prepare shared services for the SDK key before the activity starts.
        k0.a(context, config.sdkKey)

        // The extras hold a fresh VeryConfig built by toVeryConfig, so later edits to the
        // VeryLivenessConfig object do not reach the launched scan.
        val intent = Intent(context, LivenessCheckActivity::class.java).apply {
            putExtra("config", config.toVeryConfig())
            putExtra("liveness_only", true)
            putExtra("show_error", config.showError)
            putExtra("show_success", config.showSuccess)
            // The mode is passed as its integer value.
            putExtra("liveness_mode", config.livenessMode.nativeValue)
            // Starting an activity from a non-Activity context, such as an application context,
            // needs FLAG_ACTIVITY_NEW_TASK, or the platform throws.
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        context.startActivity(intent)
    }

    /**
     * Checks whether the device supports Liveness Detection.
     */
    @JvmStatic
    fun isSupported(context: Context): Boolean = h4.a(context)

    /**
     * Warms the engine so the first [check] call resolves faster.
     */
    @JvmStatic
    fun prefetch(context: Context) {
        k1.a.c(context)
    }
}
