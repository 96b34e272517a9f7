/*
 * Adapts a no-argument callback into an ActionEvent handler that ignores the event.
 */
package org.fensatra.sdk.internal

internal class ActionAdapter(private val callback: () -> Unit) : (ActionEvent) -> Unit {
    override fun invoke(event: ActionEvent) {
        callback()
    }
}
