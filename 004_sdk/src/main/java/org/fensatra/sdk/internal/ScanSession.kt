package org.fensatra.sdk.internal

/**
 * Scan session: id, nonce and its expiry, flow, user status, and whether
 * the user entered via email.
 */
internal data class ScanSession(
    val sessionId: String,
    val nonce: String,
    val nonceExpiresAt: String,
    val flow: String,
    val userStatus: String,
    val enteredViaEmail: Boolean = false
)
