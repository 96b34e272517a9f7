/*
 * Packages dialog dismissal for one ScanActivity as a coroutine block, so a launch call can run it
 * in its dispatcher's context.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.ScanActivity

/** Coroutine body that runs [ScanActivity.dismissDialogsOnUi] for [activity]. */
internal class ScanActivityAction(private val activity: ScanActivity) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = ScanActivity.dismissDialogsOnUi(activity)
}
