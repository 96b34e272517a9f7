/*
 * Resumes a suspended coroutine with the value it is invoked with, casting both the continuation
 * and that value to the integrity token provider type.
 */
package org.fensatra.sdk.internal

import com.google.android.play.core.integrity.StandardIntegrityManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class IntegrityTokenContinuation(private val continuation: CancellableContinuation<*>) : (Any?) -> Unit {
    override fun invoke(it: Any?) {
        (continuation as kotlinx.coroutines.CancellableContinuation<StandardIntegrityManager.StandardIntegrityTokenProvider>).resume(it as StandardIntegrityManager.StandardIntegrityTokenProvider)
    }
}
