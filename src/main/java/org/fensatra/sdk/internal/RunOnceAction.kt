/*
 * Runs the action at most once per shared flag, setting the flag before the action runs.
 */
package org.fensatra.sdk.internal

import kotlin.jvm.internal.Ref

class RunOnceAction(
    private val invoked: Ref.BooleanRef,
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (invoked.element) return
        invoked.element = true
        action()
    }
}
