/*
 * Tasks failure listener that resumes the waiting continuation with the exception, so the
 * suspended caller throws it.
 */
package org.fensatra.sdk.internal

import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation

class TypedContinuationFailureListener<T>(private val continuation: CancellableContinuation<T>) : OnFailureListener {
  override fun onFailure(e: Exception) {
    continuation.resumeWith(Result.failure(e))
  }
}
