/*
 * Ends the auth activity with a VeryResult: the three entry points build or pass a result and all
 * go through finishActivity. finishActivity first notifies the activity itself if it implements
 * VeryResultCallback, then any local callback, then the pending callback taken from
 * AuthCallbackHolder. Only after that does it set the activity result and finish the activity.
 */
package org.fensatra.sdk.internal

import android.app.Activity
import android.content.Intent
import org.fensatra.sdk.ScanActivity
import org.fensatra.sdk.VeryResult

internal object AuthFlowController {

    /**
     * Finish the auth flow with a successful or error result.
     */
    fun finishWithResult(activity: Activity, result: VeryResult) {
        finishActivity(activity, result)
    }

    /**
     * Finish the auth flow because the user cancelled.
     */
    fun finishCancelled(activity: Activity) {
        // The code "cancelled" maps to RESULT_CANCELED below, and the empty userId means no
        // user_id extra is added.
        val sdkError = ErrorFactory.buildError(activity, ErrorCode.USER_CANCELLED)
        val result = VeryResult(
            code = "cancelled",
            userId = "",
            error = sdkError.message,
            errorCode = sdkError.codeValue
        )
        finishActivity(activity, result)
    }

    /**
     * Finish the auth flow with a specific SDK error.
     */
    fun finishWithError(activity: Activity, sdkError: SdkError) {
        val result = VeryResult(
            code = "error",
            userId = "",
            error = sdkError.message,
            errorCode = sdkError.codeValue
        )
        finishActivity(activity, result)
    }

    fun finishActivity(
        activity: Activity,
        result: VeryResult,
        localCallback: ((VeryResult) -> Unit)? = null
    ) {
        (activity as? VeryResultCallback)?.let {
            // Each callback is wrapped, so an observer that throws is only logged and the other
            // callbacks, setResult and finish still run.
            try { it.onResult(result) } catch (e: Throwable) { Logger.info("SDKExitHandler", "exit observer threw: ${e.javaClass.simpleName}: ${e.message}") }
        }

        // The callback is read and cleared before anything is invoked, so a second finish call,
        // even from inside a callback, finds nothing pending and cannot deliver to it again.
        val pendingCallback = AuthCallbackHolder.currentCallback()
        AuthCallbackHolder.clearCallback()

        if (localCallback != null) {
            try { localCallback(result) } catch (e: Throwable) { Logger.warn("SDKExitHandler", "local callback threw: ${e.javaClass.simpleName}: ${e.message}") }
        }
        pendingCallback?.let {
            try { it(result) } catch (e: Throwable) { Logger.warn("SDKExitHandler", "SDK callback threw: ${e.javaClass.simpleName}: ${e.message}") }
        }

        // Only "success" maps to ScanActivity.RESULT_SUCCESS, and "cancelled", "error" and any
        // other code all give RESULT_CANCELED. Callers of the activity result can tell an error
        // from a cancel only through the extras.
        val resultCode = when (result.code) {
            "success" -> ScanActivity.RESULT_SUCCESS
            "cancelled" -> Activity.RESULT_CANCELED
            else -> Activity.RESULT_CANCELED
        }

        val intent = Intent().apply {
            // An empty userId, as in the cancel and error results, leaves the extra out;
            // signedToken and error are added only when non-null.
            if (result.userId.isNotEmpty()) putExtra("user_id", result.userId)
            result.signedToken?.let { putExtra("signed_token", it) }
            result.error?.let { putExtra("error", it) }
        }

        activity.setResult(resultCode, intent)
        activity.finish()
    }
}
