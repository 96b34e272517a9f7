package org.fensatra.sdk.internal

/** Backend response for a session status request. */
internal data class SessionStatusResponse(
    val sessionStatus: String,
    val userStatus: String?,
    val externalUserId: String?,
)
