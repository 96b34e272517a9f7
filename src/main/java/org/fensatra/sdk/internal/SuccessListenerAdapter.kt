/*
 * Bridges a Google Play services Task success callback to a Kotlin function, passing the result
 * through unchanged.
 */
package org.fensatra.sdk.internal

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessListenerAdapter(
    private val listener: (Any?) -> Unit
) : OnSuccessListener<Any> {

    override fun onSuccess(result: Any?) {
        listener(result)
        
    }

}
