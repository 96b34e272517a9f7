package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.ScanActivity

class ScanErrorCoroutine(private val activity: ScanActivity, private val err: SdkError) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The error is shown whether or not the activity is finishing.
    activity.showSdkError(err)
  }
}
