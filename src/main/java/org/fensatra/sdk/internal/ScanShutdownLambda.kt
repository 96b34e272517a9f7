/*
 * Suspend block that passes its activity to ScanActivity.dismissDialogsOnUi.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.ScanActivity

internal class ScanShutdownLambda(private val activity: ScanActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ScanActivity.dismissDialogsOnUi(activity)
    }
}
