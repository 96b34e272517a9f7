package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.ScanActivity

internal class RetryFromEmailInputTask(
    private val activity: ScanActivity,
    private val component: BaseComponent,
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Re-check activity state to avoid operating on a dead activity
        if (activity.isFinishing || activity.isDestroyed) return
        // Dismiss dialogs before starting the scan
        ScanActivity.dismissDialogsOnUi(activity)
        // Callers must pass a RetryFromEmailInput, or this cast throws ClassCastException. The
        // cast also smart-casts component for the error and body reads.
        component as RetryFromEmailInput
        ScanActivity.startScan(
            activity,
            component.error,
            component.body,
            ScanFinishAction(activity),
        )
    }
}
