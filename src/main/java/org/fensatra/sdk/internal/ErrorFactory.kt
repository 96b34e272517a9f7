/*
 * Turns SDK error codes and raw network codes into SdkError values. The base message comes from a
 * custom text, then the built-in table, then a fixed fallback, and it is passed to LanguageUtils
 * under a per-code key. buildErrorFromCode tries its own table, then ErrorCodeMapper, then falls
 * back to UNKNOWN_ERROR.
 */
package org.fensatra.sdk.internal

import android.content.Context

internal object ErrorFactory {

    fun buildError(context: Context, code: ErrorCode): SdkError {
        return buildErrorWithMessage(context, code, null)
    }

    fun buildErrorWithMessage(context: Context, code: ErrorCode, customMessage: String?): SdkError {
        // A custom message takes priority over the table entry; buildError passes null, so the
        // table text for the code is used.
        val baseMessage = customMessage ?: SdkError.errorMessages[code.code] ?: "Unknown error."
        val key = "very_error_${code.code}"
        val localizedMessage = LanguageUtils.getLocalizedString(context, key, baseMessage)
        return SdkError(code, localizedMessage)
    }

    /**
     * Translates a network error code (e.g. -1009, -1001) to a user-friendly SdkError.
     * Unmapped codes become UNKNOWN_ERROR with the given message, followed by the details if present.
     */
    fun buildErrorFromCode(context: Context, rawCode: Int, message: String, details: String?): SdkError {
        // Codes matched here ignore the message and details arguments; for example, -1001 gives a
        // plain REQUEST_TIMEOUT error.
        val sdkCode = when (rawCode) {
            -1009 -> ErrorCode.NO_INTERNET
            -1005 -> ErrorCode.SERVER_ERROR
            -1004 -> ErrorCode.TLS_HANDSHAKE_FAILED
            -1003 -> ErrorCode.NETWORK_ERROR
            -1002 -> ErrorCode.DNS_ERROR
            -1001 -> ErrorCode.REQUEST_TIMEOUT
            else -> null
        }

        if (sdkCode != null) {
            return buildError(context, sdkCode)
        }

        val errorCode = ErrorCodeMapper.fromRawCode(rawCode.toString())
        if (errorCode != null) {
            return buildError(context, errorCode)
        }

        var error = buildErrorWithMessage(context, ErrorCode.UNKNOWN_ERROR, message)
        if (details != null) {
            error = SdkError.withMessage(error, "${error.message} ($details)")
        }
        return error
    }

}
