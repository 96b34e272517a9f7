package org.fensatra.sdk

/**
 * The result returned from the scan.
 *
 * @property code Status code of the scan.
 * @property userId The user ID associated with the user.
 * @property signedToken A signed token representing the user state.
 * @property error Error string if scan failed, null if successful.
 * @property errorMessage Human-readable error message if scan failed.
 * @property userStatus The user status string, if set.
 */
data class VeryResult(
    val code: String,
    val userId: String,
    val signedToken: String? = null,
    val error: String? = null,
    var errorMessage: String? = null
) {
    /** The user status string, if set. */
    var userStatus: String? = null

    /** True if the scan succeeded (no error), false otherwise. */
    val isSuccess: Boolean get() = error == null

    /** Typed error constant derived from [error], for use in when expressions. */
    val errorType: VeryErrorType get() = VeryErrorType.from(error)
}
