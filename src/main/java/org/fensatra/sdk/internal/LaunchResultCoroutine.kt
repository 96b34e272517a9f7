/*
 * Coroutine body that acts only while the ScanActivity is neither finishing nor destroyed. It
 * dismisses dialogs, releases the camera, starts the intent from resultSource read as an
 * AccountRestrictedResult, then finishes with a result.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.ScanActivity

class LaunchResultCoroutine(
  private val activity: ScanActivity,
  private val resultSource: BaseComponent
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (!activity.isFinishing && !activity.isDestroyed) {
      ScanActivity.dismissDialogsOnUi(activity)
      ScanActivity.releaseCamera(activity)
      activity.startActivity((resultSource as AccountRestrictedResult).intent)
      activity.finishWithResult()
    }
  }
}
