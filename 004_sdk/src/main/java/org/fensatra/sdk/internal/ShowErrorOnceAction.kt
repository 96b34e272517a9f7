package org.fensatra.sdk.internal

import kotlin.jvm.internal.Ref

import org.fensatra.sdk.AuthActivity

internal class ShowErrorOnceAction(
    private val shownFlag: Ref.BooleanRef,
    private val activity: AuthActivity,
    private val error: SdkError
) : () -> Unit {
    /**
     * The shared flag lets finishWithError run only once, however many times this is invoked.
     */
    override fun invoke() {
        if (!shownFlag.element) {
            shownFlag.element = true
            AuthNavigator.finishWithError(activity, error)
        }
    }
}
