package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.ScanActivity

class ScanCompletionCoroutine(private val activity: ScanActivity) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (!activity.isFinishing && !activity.isDestroyed) {
      ScanActivity.dismissDialogsOnUi(activity)
      // The camera is released only when no scan has started, so a running scan keeps it.
      if (!ScanActivity.isScanStarted(activity)) ScanActivity.releaseCamera(activity)
    }
  }
}
