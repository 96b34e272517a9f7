package org.fensatra.sdk.internal

/**
 * Prints with every field in declaration order.
 */
internal data class ApiError(
    val code: Int = 0,
    val message: String,
    val linkedEmail: String? = null,
    val requestId: String? = null,
    val httpStatus: Int? = null,
) {
    // Last six characters of the request id in upper case; ids shorter than six are returned unchanged.
    val requestIdSuffix: String?
        get() = requestId?.takeIf { it.length >= 6 }?.takeLast(6)?.uppercase() ?: requestId

    override fun toString(): String =
        "ApiError(code=$code, message=$message, linkedEmail=$linkedEmail, requestId=$requestId, httpStatus=$httpStatus)"
}
