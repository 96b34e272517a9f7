/*
 * Ends an SDK activity with a VeryResult. Every public path leads to finishWithResultAndCallback.
 * It notifies the activity if it is an SdkExitObserver, then runs an optional local callback and
 * the stored SDK callback. Last, it sets the activity result to an Intent built from the result's
 * fields and finishes.
 */
package org.fensatra.sdk.internal

import android.app.Activity
import android.content.Intent
import org.fensatra.sdk.VeryResult

internal object SdkExitHandler {

    /**
     * Deliver result to SDK callback, notify exit observer, set activity result, and finish.
     */
    fun finishWithResult(activity: Activity, result: VeryResult) {
        finishWithResultAndCallback(activity, result, null)
    }

    fun finishCancelled(activity: Activity) {
        val cancelled = ScanSession.fromKotlin(activity, SdkExitReason.USER_CANCELLED)
        // A cancel reports code "cancelled" with an empty user ID. Its error code and message come
        // from the ScanSession built for USER_CANCELLED.
        finishWithResult(activity, VeryResult("cancelled", "", error = cancelled.code, errorMessage = cancelled.message))
    }

    fun finishWithError(activity: Activity, sdkError: ScanSession) {
        finishWithResult(activity, VeryResult("error", "", error = sdkError.code, errorMessage = sdkError.message))
    }

    fun finishWithResultAndCallback(activity: Activity, result: VeryResult, localCallback: ((VeryResult) -> Unit)?) {
        val observer = activity as? SdkExitObserver
        if (observer != null) {
            // An exception from the observer is logged and swallowed, so the callbacks, setResult
            // and finish still run.
            try {
                observer.onSdkExit(result)
            } catch (e: Throwable) {
                SdkLogger.logWarning("SDKExitHandler", "exit observer threw: ${e.javaClass.simpleName}: ${e.message}")
            }
        }

        // The callback is read first and SdkState is cleared before either callback runs, so the
        // state is empty even if a callback throws.
        val sdkCallback = SdkState.getCallback()
        SdkState.clear()
        localCallback?.let { cb ->
            try {
                cb(result)
            } catch (e: Throwable) {
                SdkLogger.logError("SDKExitHandler", "local callback threw: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        sdkCallback?.let { cb ->
            try {
                cb(result)
            } catch (e: Throwable) {
                SdkLogger.logError("SDKExitHandler", "SDK callback threw: ${e.javaClass.simpleName}: ${e.message}")
            }
        }

        // Only "success" maps to 2. "cancelled", "error" and any other code all map to 0, so
        // callers tell them apart by the "error" extra.
        val resultCode = when (result.code) {
            "success" -> 2
            "cancelled" -> 0
            else -> 0
        }

        val intent = Intent()
        // An empty userId is left out, as are a null token and a null error, so a missing extra
        // means no value.
        if (result.userId.isNotEmpty()) intent.putExtra("user_id", result.userId)
        result.signedToken?.let { intent.putExtra("signed_token", it) }
        result.error?.let { intent.putExtra("error", it) }

        activity.setResult(resultCode, intent)
        activity.finish()
    }
}
