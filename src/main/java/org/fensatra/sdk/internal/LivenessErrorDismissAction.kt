/*
 * A no-argument callback that makes the LivenessErrorActivity call reportError.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.LivenessErrorActivity

class LivenessErrorDismissAction(private val activity: LivenessErrorActivity) : (() -> Unit) {
  override fun invoke() {
    activity.reportError()
  }
}
