/*
 * Suspend request that runs CreateSessionIoBlock with the session id, API key and phone id on
 * Dispatchers.IO, returning its untyped result.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateSessionRequest(
    private val sessionId: String,
    private val apiKey: String,
    private val phoneId: String,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? =
        withContext(Dispatchers.IO, CreateSessionIoBlock(sessionId, apiKey, phoneId))
}
