/*
 * Resumes LivenessCheckActivity.runLivenessCheck by storing the resume value and a flagged label
 * here and restarting it with this object as its continuation, passing its return value or
 * suspension marker straight back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package org.fensatra.sdk.internal

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

import org.fensatra.sdk.LivenessCheckActivity

/**
 * Continuation holding the suspended state of [LivenessCheckActivity.runLivenessCheck].
 */
internal class LivenessCheckContinuation constructor(
    val activity: LivenessCheckActivity,
    completion: Continuation<kotlin.Any?>?
) : ContinuationImpl(completion) {
     var savedActivity: LivenessCheckActivity? = null

     var savedText: String? = null

     var result: Any? = null

     var label: Int = 0

    override fun invokeSuspend(result: Result<kotlin.Any?>): Any? {
        this.result = result
        // OR with Integer.MIN_VALUE sets only the sign bit, keeping the low bits: label 2 becomes
        // Int.MIN_VALUE + 2.
        this.label = (this.label or Integer.MIN_VALUE)
        // Re-enter the suspending call with this continuation
        return activity::runLivenessCheck.startCoroutineUninterceptedOrReturn(this)
    }
}
