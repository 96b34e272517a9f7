/*
 * Lets a coroutine await a Play services Task: when the task fails, the suspended caller resumes
 * and the task's exception is thrown at its suspension point.
 */
package org.fensatra.sdk.internal

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/** Resumes [continuation] with the task's failure. */
internal class ContinuationFailureListener(
    private val continuation: CancellableContinuation<Any?>,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        continuation.resumeWithException(e)
    }
}
