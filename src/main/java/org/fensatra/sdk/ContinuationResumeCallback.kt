package org.fensatra.sdk

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * The isActive check avoids resuming a continuation that was cancelled or already resumed.
 */
internal class ContinuationResumeCallback(
	private val continuation: CancellableContinuation<Unit>,
) : (Boolean) -> Unit {
	override fun invoke(visible: Boolean) {
		// Resume the waiting coroutine only once the flag is false and it is still active
		if (!visible && continuation.isActive) {
			continuation.resume(Unit)
		}
	}
}
