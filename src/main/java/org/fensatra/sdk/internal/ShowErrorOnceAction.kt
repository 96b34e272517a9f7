package org.fensatra.sdk.internal

import kotlin.jvm.internal.Ref

import org.fensatra.sdk.AuthActivity
import org.fensatra.sdk.SdkExitHandler

internal class ShowErrorOnceAction(
    private val shownFlag: Ref.BooleanRef,
    private val activity: AuthActivity,
    private val error: SdkError
) : () -> Unit {
    /**
     * The shared flag lets exitWithError run only once, however many times this is invoked.
     */
    override fun invoke() {
        if (!shownFlag.element) {
            shownFlag.element = true
            SdkExitHandler.exitWithError(activity, error)
        }
    }
}
