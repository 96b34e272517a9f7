package org.fensatra.sdk.internal

import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation

class ContinuationFailureListener2<T>(private val continuation: CancellableContinuation<T>) : OnFailureListener {
  override fun onFailure(it: Exception) {
    // The waiting coroutine resumes by throwing the task's exception.
    continuation.resumeWith(Result.failure(it))
  }
}
