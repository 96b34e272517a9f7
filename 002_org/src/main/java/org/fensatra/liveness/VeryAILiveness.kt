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
import org.fensatra.sdk.LivenessApi
import org.fensatra.sdk.LivenessCallbackRegistry
import org.fensatra.sdk.LivenessCheckActivity
import org.fensatra.sdk.VeryResult
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.NativeLibManager
import org.fensatra.sdk.internal.TelemetryReporter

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
                    code = "error",
                    userId = "",
                    error = "5008",
                    errorMessage = "SDK key is required. Set config.sdkKey before calling check().",
                ),
            )
            return
        }

        Logger.isDebug = config.debugLogging
        Logger.setContext(context)

        Logger.log("VeryAILiveness", "check() entered")

        // Initialize shared SDK state with the SDK key.
        TelemetryReporter.init(context, config.sdkKey)

        // Register the callback before the activity is launched.
        LivenessCallbackRegistry.registerCallback(callback)

        // Same engine warmup as prefetch().
        NativeLibManager.prefetch(context)

        // Prepare shared services for the SDK key before the activity starts.
        LivenessApi.prefetchConfig(context, config.sdkKey)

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
    fun isSupported(context: Context): Boolean = LivenessCallbackRegistry.isDeviceSupported(context)

    /**
     * Warms the engine so the first [check] call resolves faster.
     */
    @JvmStatic
    fun prefetch(context: Context) {
        NativeLibManager.prefetch(context)
    }
}
