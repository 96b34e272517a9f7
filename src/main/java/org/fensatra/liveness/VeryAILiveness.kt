package org.fensatra.liveness

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.fensatra.sdk.LivenessCheckActivity
import org.fensatra.sdk.LivenessApi
import org.fensatra.sdk.LivenessCallbackRegistry
import org.fensatra.sdk.VeryResult
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.NativeLibManager
import org.fensatra.sdk.internal.TelemetryReporter

/**
 * A lightweight wrapper around the SDK that runs only the
 * liveness check (face scan). Use this when you need to verify that a
 * real, live person is present without performing full identity
 * verification.
 *
 * Usage:
 * ```kotlin
 * VeryAILiveness.check(context, config) { result ->
 *     if (result.code == "success") {
 *         // Live person confirmed
 *     } else {
 *         // Failed or was closed
 *     }
 * }
 * ```
 *
 * Can also be called from Java via [JvmStatic].
 */
object VeryAILiveness {

    /**
     * Launch the liveness-only verification flow.
     *
     * @param context Android context (Activity context recommended)
     * @param config [VeryLivenessConfig] containing your SDK key and
     *               display preferences
     * @param callback Called when verification completes (success or failure)
     */
    @JvmStatic
    fun check(context: Context, config: VeryLivenessConfig, callback: (VeryResult) -> Unit) {
        // Validate SDK key at runtime — before anything else.
        if (config.sdkKey.isBlank()) {
            // With a blank key the callback runs at once, with code "5008". No SDK state is
            // touched and nothing is launched.
            callback(
                VeryResult(
                    code = "error",
                    userId = "",
                    error = "5008",
                    errorMessage = "SDK key is required. Set config.sdkKey before calling check()."
                )
            )
            // Returning here keeps the logger, reporter and stored callback unchanged on this
            // path.
            return
        }

        // Apply global diagnostic flags
        Logger.isDebug = config.debugLogging
        // The debug flag is set before the first log call, so the entry message follows this
        // call's setting.
        Logger.setContext(context)
        Logger.log("VeryAILiveness", "check() entered")

        // The reporter is initialised with this key before the activity starts.
        TelemetryReporter.init(context, config.sdkKey)

        // Store callback for result retrieval
        LivenessCallbackRegistry.registerCallback(callback)

        NativeLibManager.prefetch(context)

        LivenessApi.prefetchConfig(context, config.sdkKey)

        // Launch the internal LivenessCheckActivity
        val intent = Intent(context, LivenessCheckActivity::class.java).apply {
            putExtra("config", config.toVeryConfig())
            putExtra("liveness_only", true)

            putExtra("show_error", config.showError)
            putExtra("scan_timeout", config.scanTimeoutSeconds)
            putExtra("show_success", config.showSuccess)
            putExtra("liveness_mode", config.livenessMode.nativeValue)
            putExtra("liveness_privacy_message", config.privacyMessage)
            putExtra("liveness_privacy_font_size", config.privacyMessageFontSize)
            // The colour extra is added only when set; without it the extra is absent rather than
            // null.
            config.privacyMessageColor?.let { putExtra("liveness_privacy_color", it) }
        }

        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or Android throws when
        // starting the activity.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // This returns right after launching; the result reaches the callback stored above, not
        // this method.
        context.startActivity(intent)
    }

    /**
     * Check whether liveness detection is supported on this device.
     */
    @JvmStatic
    fun isSupported(context: Context): Boolean = LivenessCallbackRegistry.isDeviceSupported(context)

    /**
     * Prefetch configuration ahead of [check].
     */
    @JvmStatic
    fun prefetch(context: Context) {
        // This runs the same prefetch that check() runs, so it can be called earlier.
        NativeLibManager.prefetch(context)
    }
}
