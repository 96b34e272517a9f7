/*
 * Holds the state of a suspended IntegrityTokenHolder.resume call and, when resumed, re-enters
 * that method with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package org.fensatra.sdk.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation for IntegrityTokenHolder.resume; the high bit of stateFlags marks a resumed call.
internal class StatefulContinuation(
    private val delegate: IntegrityTokenHolder,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {
    var result: Any? = null
    var stateFlags = 0

    override fun invokeSuspend(obj: Result<Any?>): Any? {
        this.result = obj
        // OR with Int.MIN_VALUE sets only the sign bit, leaving the lower bits of stateFlags
        // intact.
        this.stateFlags = this.stateFlags or Int.MIN_VALUE
        return delegate.resume(this)
    }
}
