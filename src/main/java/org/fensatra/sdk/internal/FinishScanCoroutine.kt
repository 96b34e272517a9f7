/*
 * Coroutine body that dismisses the ScanActivity's dialogs through ScanActivity.dismissDialogsOnUi
 * and ignores the scope.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.ScanActivity

class FinishScanCoroutine(private val activity: ScanActivity) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    ScanActivity.dismissDialogsOnUi(activity)
  }
}
