package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal class ScanDismissAction(private val activity: ScanActivity, private val outcome: BaseComponent) : () -> Unit {
    override fun invoke() {
        activity.completeView?.dismiss()
        activity.completeView = null
        // outcome must be a SuccessComponent; any other BaseComponent makes this cast throw.
        AuthFlowController.onSuccess(activity, (outcome as SuccessComponent).result)
    }
}
