/*
 * Adapts a no-argument callback into a dismiss listener, ignoring the dismiss reason.
 */
package org.fensatra.sdk.internal

internal class CallbackAdapter(
    private val callback: () -> Unit
) : (DialogDismissReason) -> Unit {

    override fun invoke(reason: DialogDismissReason) {
        callback()
        
    }

}
