/*
 * Holds a liveness session's id, time-to-live and nonce. toString and hashCode are overridden, and
 * equals stays the data-class default over all three fields.
 */
package org.fensatra.sdk.internal

internal data class LivenessSession(
    val sessionId: String,
    val ttlSeconds: Int,
    val nonce: String
) {
    override fun toString(): String =
        "LivenessSession(sessionId=$sessionId, nonce=$nonce, ttlSeconds=$ttlSeconds)"

    override fun hashCode(): Int =
        (sessionId.hashCode() * 31 + nonce.hashCode()) * 31 + ttlSeconds.hashCode()
}
