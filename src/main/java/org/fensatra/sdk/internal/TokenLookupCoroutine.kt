/*
 * Suspends to fetch the token for key and session id, null without data.
 */
package org.fensatra.sdk.internal

class TokenLookupCoroutine(private val key: String, private val source: SessionProvider) {
    suspend fun run(): String? {
        return ApiClient.fetchToken(key, source.sessionId).data?.token
    }
}
