package org.fensatra.sdk

/**
 * Result returned by the SDK.
 *
 * @property code Result code
 * @property userId User identifier
 * @property signedToken Signed token. May be null.
 * @property error Error code; null on success.
 * @property errorMessage Optional error message. May be null.
 */
data class VeryResult(
    val code: String,
    val userId: String,
    val signedToken: String? = null,
    val error: String? = null,
    var errorMessage: String? = null
) {
    /**
     * Success depends only on error being null. code and signedToken are not checked.
     */
    val isSuccess: Boolean
        get() = error == null

    /**
     * Null on success. An unknown error code yields SERVER_ERROR.
     */
    val errorType: VeryErrorType?
        get() = VeryErrorType.fromCode(error)
}
