/*
 * Adapts a no-argument action into a dismiss listener that ignores the reason.
 */
package org.fensatra.sdk.internal

internal class ErrorActionListener(private val action: () -> Unit) : (DialogDismissReason) -> Unit {
    override fun invoke(reason: DialogDismissReason) {
        action()
    }
}
