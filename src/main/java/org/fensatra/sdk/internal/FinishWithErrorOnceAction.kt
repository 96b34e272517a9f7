/*
 * Finishes the given AuthActivity with an error through SdkExitHandler, at most once for each
 * shared flag.
 */
package org.fensatra.sdk.internal

import kotlin.jvm.internal.Ref
import org.fensatra.sdk.AuthActivity

internal class FinishWithErrorOnceAction(
    private val launchedFlag: Ref.BooleanRef,
    private val activity: AuthActivity,
    private val sdkError: ScanSession
) : () -> Unit {
    override fun invoke() {
        if (!launchedFlag.element) {
            // The flag is set before finishing, so a later call that shares this flag does
            // nothing.
            launchedFlag.element = true
            SdkExitHandler.finishWithError(activity, sdkError)
        }
    }
}
