/*
 * A suspending wrapper that shows the scan screen's loading state.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal suspend fun showLoadingState(activity: ScanActivity) {
    activity.showLoadingStateOnUi()
}
