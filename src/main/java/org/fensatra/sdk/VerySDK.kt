package org.fensatra.sdk

import android.app.Activity
import android.content.Context
import org.fensatra.sdk.internal.IntegrityTokenHelper
import org.fensatra.sdk.internal.NativeLibManager
import org.fensatra.sdk.internal.ScanSubmitDelegateHolder
import org.fensatra.sdk.internal.TelemetryReporter
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.VerificationHandler

/**
 * Entry point of the Very SDK.
 *
 * ```kotlin
 * VerySDK.authenticate(context, config) { result -> /* ... */ }
 * ```
 */
object VerySDK {

    /**
     * Start face-scan authentication.
     *
     * @param context Android context (Activity preferred)
     * @param config SDK configuration
     * @param presentationStyle How the flow is presented; [VeryPresentationStyle.FULL_SCREEN] by default
     * @param callback Invoked with the final [VeryResult]
     */
    @JvmStatic
    @JvmOverloads
    fun authenticate(
        context: Context,
        config: VeryConfig,
        presentationStyle: VeryPresentationStyle = VeryPresentationStyle.FULL_SCREEN,
        callback: (VeryResult) -> Unit
    ) {
        // Fails fast before any state is installed. The callback runs synchronously with error
        // "5008", and no activity is started.
        if (config.sdkKey.isBlank()) {
            callback(VeryResult(
                code = "error",
                userId = "",
                error = "5008",
                errorMessage = "SDK key is required. Set config.sdkKey before calling authenticate()."
            ))
            return
        }
        // The flag is set before the log file is initialised, so every later log call in this flow
        // follows config.debugLogging.
        Logger.isEnabled = config.debugLogging
        Logger.initLogFile(context)
        Logger.logDebug("VerySDK", "authenticate() entered")

        TelemetryReporter.init(context, config.sdkKey)
        // SdkExitHandler reads and clears this callback when the flow exits. A second
        // authenticate() before then replaces the first caller's callback.
        LivenessCallbackRegistry.registerCallback(callback)
        ScanSubmitDelegateHolder.setDelegate(VerificationHandler(context, config))

        // The same precache that prefetch() runs. Calling prefetch() earlier only moves this work
        // ahead of the flow.
        NativeLibManager.prefetch(context)

        IntegrityTokenHelper.initialize(context)

        // Started only after key store, callback and repository are in place, because the launched
        // flow relies on them.
        val intent = AuthActivity.createIntent(context, config, presentationStyle)
        context.startActivity(intent)
    }

    /**
     * Returns `true` if the [resultCode] of the SDK's activity result means success.
     */
    @JvmStatic fun isVerificationSuccess(resultCode: Int): Boolean =
        resultCode == ScanActivity.RESULT_SUCCESS

    /**
     * Returns `true` if the [resultCode] represents user cancellation.
     */
    @JvmStatic fun isVerificationCancelled(resultCode: Int): Boolean =
        resultCode == Activity.RESULT_CANCELED

    @JvmStatic fun isSupported(context: Context): Boolean {
        return LivenessCallbackRegistry.isDeviceSupported(context)
    }

    /**
     * Starts precaching ahead of [authenticate]. Optional.
     */
    @JvmStatic
    fun prefetch(context: Context) {
        // Optional. authenticate() runs the same precache anyway.
        NativeLibManager.prefetch(context)
    }

    /**
     * Kept so callers of the old name still compile. It delegates unchanged.
     */
    @JvmStatic
    @Deprecated("Renamed to isSupported", ReplaceWith("isSupported(context)"))
    fun isSupport(context: Context): Boolean = isSupported(context)
}
