/*
 * Holds a verification result: whether it passed, plus flow and status strings.
 */
package org.fensatra.sdk.internal

internal data class EmailVerifyResponse(
    val verified: Boolean,
    val flow: String,
    val userStatus: String,
    val accountStatus: String
)
