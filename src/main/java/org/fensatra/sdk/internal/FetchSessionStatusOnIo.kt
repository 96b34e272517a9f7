/*
 * A suspend callback that runs FetchSessionStatus, built from the session id and code, on
 * Dispatchers.IO and returns its result.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [FetchSessionStatus] on the IO dispatcher. */
class FetchSessionStatusOnIo(private val sessionId: String, private val code: String) : suspend () -> Any? {
    override suspend fun invoke(): Any? = withContext(Dispatchers.IO, FetchSessionStatus(sessionId, code))
}
