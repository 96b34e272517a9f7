/*
 * Wraps an AuthActivity as a no-argument callback that calls launchScan.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.AuthActivity

class AuthLaunchScanAction(private val activity: AuthActivity) : (() -> Unit) {
  override fun invoke() {
    activity.launchScan()
  }
}
