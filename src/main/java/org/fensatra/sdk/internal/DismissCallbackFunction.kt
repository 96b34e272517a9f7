package org.fensatra.sdk.internal

/** Adapts a no-argument callback to a dismiss-event listener. */
internal class DismissCallbackFunction(private val callback: () -> Unit) : (DismissEvent) -> Unit {
    /**
     * The dismiss event is ignored; only the wrapped callback runs.
     */
    override fun invoke(event: DismissEvent) {
        callback()
    }
}
