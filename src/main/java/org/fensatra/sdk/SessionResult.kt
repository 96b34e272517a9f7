/*
 * Result of getting a liveness session: the session info or an ApiError.
 */
package org.fensatra.sdk

sealed class SessionResult {
    data class Ok(val session: LivenessSessionInfo) : SessionResult()
    data class Err(val error: ApiError) : SessionResult()
}
