package org.fensatra.sdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Raw POST /sdk/sessions/{sessionId}/verify API caller.
 *
 * All network I/O runs on the IO dispatcher.
 */
internal class VerifyWithContext(
    private val sessionId: String,
    private val apiKey: String,
    private val palmModel: String,
    private val nonce: String
) {
    /**
     * The blocking HttpURLConnection call runs on the IO dispatcher. A fresh VerifyRequest is
     * built on each invocation.
     */
    suspend operator fun invoke(): ApiResult<VerifyResponse> = withContext(Dispatchers.IO) {
        VerifyRequest(sessionId, apiKey, palmModel, nonce).execute()
    }
}
