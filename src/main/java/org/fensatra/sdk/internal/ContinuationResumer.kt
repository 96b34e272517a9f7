package org.fensatra.sdk.internal

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Resumes the awaiting caller when the flag is false and it is still active. */
internal class ContinuationResumer(
    private val continuation: CancellableContinuation<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Only false resumes. isActive skips a continuation already resumed or cancelled, so
        // repeated calls are harmless.
        if (!value && continuation.isActive) {
            continuation.resume(Unit)
        }
    }
}
