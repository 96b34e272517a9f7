/*
 * Holds a new session's id, token, nonce and its expiry, and its statuses; accountStatus and
 * skipEmail have defaults.
 */
package org.fensatra.sdk.internal

internal data class CreateSessionResponse(
    val sessionId: String,
    val sessionToken: String,
    val nonce: String,
    val nonceExpiresAt: String,
    val userStatus: String,
    val flow: String,
    val accountStatus: String = "",
    /** True when the email step should be skipped. */
    val skipEmail: Boolean = false,
) {
    /**
     * Changes only the three statuses and keeps every other field.
     */
    fun copyWithStatuses(
        userStatus: String,
        flow: String,
        accountStatus: String,
    ) = copy(userStatus = userStatus, flow = flow, accountStatus = accountStatus)
}
