/*
 * Shows a non-cancelable retry-or-close dialog for a failed native library download and suspends
 * the caller until a button is tapped.
 */
package org.fensatra.sdk.internal

import android.app.AlertDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.fensatra.sdk.ScanActivity

/**
 * @return true if the user taps Retry; false if the user taps Close or the activity is finishing or destroyed.
 */
internal suspend fun nativeLibErrorDialog(activity: ScanActivity): Boolean {
    if (activity.isFinishing || activity.isDestroyed) return false

    val error = ErrorFactory.buildError(activity, ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED)
    val retryLabel = LanguageUtils.getLocalizedString(activity, "very_liveness_error_retry", "Retry")
    val closeLabel = LanguageUtils.getLocalizedString(activity, "very_liveness_error_close", "Close")

    // The dialog cannot be cancelled by back press or outside taps, so only the two buttons resume
    // the coroutine.
    return suspendCancellableCoroutine { cont ->
        val dialog = AlertDialog.Builder(activity)
            .setMessage(error.message)
            .setCancelable(false)
            .setPositiveButton(retryLabel) { _, _ -> cont.resume(true) }
            .setNegativeButton(closeLabel) { _, _ -> cont.resume(false) }
            .create()

        dialog.show()
        // If the waiting coroutine is cancelled, the dialog is dismissed so it does not outlive
        // the caller.
        cont.invokeOnCancellation { dialog.dismiss() }
    }
}
