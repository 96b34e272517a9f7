package org.fensatra.sdk.internal

/**
 * Scan session: id, nonce and its expiry, flow, user status, and whether
 * the user entered via email.
 */
data class ScanSession(
    val sessionId: String,
    val nonce: String,
    val nonceExpiresAt: String,
    val flow: String,
    val userStatus: String,
    val enteredViaEmail: Boolean = false
) {
    /** Creates a session with the "verification" flow, an empty user status
     *  and enteredViaEmail set to false. */
    constructor(sessionId: String, nonce: String, nonceExpiresAt: String) : this(
        sessionId = sessionId,
        nonce = nonce,
        nonceExpiresAt = nonceExpiresAt,
        flow = "verification",
        userStatus = "",
        enteredViaEmail = false
    )
}
