/*
 * Verification result: pass flag, optional signed token, attempts remaining and user status.
 */
package org.fensatra.sdk.internal

internal data class VerifyResponse(
    val verified: Boolean,
    val signedToken: String?,
    val attemptsRemaining: Int,
    val userStatus: String,
)
