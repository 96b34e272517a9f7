package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.ScanActivity

/**
 * Dismisses open dialogs and shows the error sheet for [result],
 * unless the activity is already finishing or destroyed.
 */
internal class ScanStartTask(private val activity: ScanActivity, private val result: SdkError) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A finishing or destroyed activity can no longer host the sheet, so nothing is dismissed
        // or shown then.
        if (!activity.isFinishing && !activity.isDestroyed) {
            ScanActivity.dismissDialogsOnUi(activity)
            activity.showErrorSheet(result, onComplete = ScanCompletionHandler(activity))
        }
    }
}
