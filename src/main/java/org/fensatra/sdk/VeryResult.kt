package org.fensatra.sdk

/**
 * Result returned to the caller after a Very verification attempt.
 *
 * Check [code] == "success" for the happy path, or [code] == "cancelled" for user exit.
 */
data class VeryResult(
    /** Result code. One of: "success", "cancelled", "error" */
    val code: String,
    /** User ID. Empty string if not available */
    val userId: String,
    /** Signed token, if one was issued */
    val signedToken: String? = null,
    /** Error code, present when result is "error" or "cancelled" */
    val error: String? = null,
    var errorMessage: String? = null
) {
    var userStatus: String? = null

    /**
     * Depends only on error, not on code. A "cancelled" result built by SdkExitHandler carries an
     * error code, so it reads as not successful.
     */
    val isSuccess: Boolean get() = error == null
    /**
     * Maps the raw error code, which may be null, through VeryErrorType.fromCode.
     */
    val errorType: VeryErrorType? get() = VeryErrorType.fromCode(error)
}
