package org.fensatra.sdk

import android.app.Activity
import android.content.Intent
import org.fensatra.sdk.internal.ErrorCode
import org.fensatra.sdk.internal.ErrorFactory
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.SdkError

/**
 * Centralised exit handling for the SDK.
 *
 * Flow:
 *  1. Exit observer on the activity
 *  2. Callback invocation
 *  3. Activity result + Activity.finish()
 */
object SdkExitHandler {

    /** Exit the SDK UI with the given result. Invokes client callback. */
    fun exit(activity: Activity, result: VeryResult) {
        finishActivity(activity, result, null)
    }

    /** Exit due to user cancellation. Invokes callback with cancelled result. */
    fun exitCancelled(activity: Activity) {
        // A cancelled result takes rawCode and message from USER_CANCELLED. Its empty userId
        // leaves out the user_id extra.
        val error = ErrorFactory.buildError(activity, ErrorCode.USER_CANCELLED)
        val result = VeryResult(
            code = "cancelled",
            userId = "",
            error = error.rawCode,
            errorMessage = error.message,
        )
        finishActivity(activity, result, null)
    }

    /** Exit with an error. Invokes callback with error result. */
    fun exitWithError(activity: Activity, error: SdkError) {
        val result = VeryResult(
            code = "error",
            userId = "",
            error = error.rawCode,
            errorMessage = error.message,
        )
        finishActivity(activity, result, null)
    }

    /**
     * The order is fixed: exit observer, then callbacks, then result and finish. Each listener or
     * callback runs inside runCatching and its exception is only logged, so setResult and finish
     * are still reached.
     */
    fun finishActivity(activity: Activity, result: VeryResult, localCallback: ((VeryResult) -> Unit)?) {
        // 1. Exit observer implemented by the activity, if any.
        (activity as? SdkEventListener)?.let { listener ->
            runCatching {
                listener.onSDKWillExit(result)
            }.onFailure { e ->
                Logger.logWarning("SDKExitHandler", "exit observer threw: ${e.javaClass.simpleName}: ${e.message}")
            }
        }

        // 2. Callbacks — the registered SDK callback is taken and cleared before invoking.
        val sdkCallback = LivenessCallbackRegistry.getCallback()
        // The callback is read and then cleared before it runs, so a later exit does not find it
        // registered again.
        LivenessCallbackRegistry.clearCallback()

        // Local callback passed by the caller
        localCallback?.let {
            // The local callback runs before the registered one. Every exit path here passes null.
            runCatching { it(result) }
                .onFailure { e -> Logger.logError("SDKExitHandler", "local callback threw: ${e.javaClass.simpleName}: ${e.message}") }
        }

        sdkCallback?.let {
            runCatching { it(result) }
                .onFailure { e -> Logger.logError("SDKExitHandler", "SDK callback threw: ${e.javaClass.simpleName}: ${e.message}") }
        }

        // 3. Activity result for callers that use onActivityResult.
        val exitCode = when (result.code) {
            "success" -> ScanActivity.RESULT_SUCCESS
            "cancelled" -> Activity.RESULT_CANCELED
            else -> Activity.RESULT_CANCELED
        }
        // Only "success" maps to code 2. Every other code gives RESULT_CANCELED. Extras are added
        // only when present: an empty userId, a null token or a null error leaves that key out.
        val resultIntent = Intent().apply {
            if (result.userId.isNotEmpty()) putExtra("user_id", result.userId)
            result.signedToken?.let { putExtra("signed_token", it) }
            result.error?.let { putExtra("error", it) }
        }
        // The result must be set before finish so that it reaches the caller.
        activity.setResult(exitCode, resultIntent)
        activity.finish()
    }
}
