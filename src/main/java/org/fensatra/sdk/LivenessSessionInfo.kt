package org.fensatra.sdk

// ==================== Data Models ====================

data class LivenessSessionInfo(
    val sessionId: String,
    val nonce: String,
    val nonceExpiresAt: String,
    val flow: String,
    val userStatus: String,
    val enteredViaEmail: Boolean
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

    /**
     * Replaces the generated data-class toString. equals, hashCode and copy still use all six
     * primary-constructor properties.
     */
    override fun toString(): String =
        "ScanSession(sessionId=" + sessionId + ", nonce=" + nonce + ", nonceExpiresAt=" + nonceExpiresAt +
            ", flow=" + flow + ", userStatus=" + userStatus + ", enteredViaEmail=" + enteredViaEmail + ")"
}
