package org.fensatra.sdk.internal

/**
 * Response of an enrollment request.
 */
data class EnrollResponse(val externalUserId: String, val signedToken: String, val userStatus: String)
