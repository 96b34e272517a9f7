/*
 * Shows an SdkError sheet whose Try Again runs a ScanRetryAction.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal fun displayError(activity: ScanActivity, error: SdkError) {
    activity.showErrorSheet(
        error,
        onTryAgain = ScanRetryAction(activity)
    )
}
