/*
 * Bridges the Play Integrity token callback into a coroutine: when a standard token arrives, the
 * waiting continuation resumes with its token string.
 */
package org.fensatra.sdk.internal

import com.google.android.play.core.integrity.StandardIntegrityManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class IntegrityTokenCallback(private val continuation: CancellableContinuation<String>) : (StandardIntegrityManager.StandardIntegrityToken) -> Unit {
    override fun invoke(response: StandardIntegrityManager.StandardIntegrityToken) {
        continuation.resume(response.token())
    }
}
