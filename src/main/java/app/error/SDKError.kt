/*
 * Builds user-facing error values that pair an ErrorCode with display text. The companion's of
 * overloads derive a resource key "error_<code>" and a fallback from a server message, the
 * built-in English table or the literal "Unknown error.", then take the text LocaleHelper returns.
 * fromNativeCode first turns an integer code from the scanning layer into an ErrorCode, then goes
 * through the same path, so every instance it creates carries text returned by LocaleHelper.
 */
package app.error

import android.content.Context
import org.fensatra.sdk.LivenessCheckActivity
import org.fensatra.sdk.LocaleHelper

/**
 * As a data class, equals, hashCode and copy cover only code and message; rawCode is derived and
 * takes no part in them.
 */
data class SDKError(
    val code: ErrorCode,
    val message: String
) {
    /**
     * All factories end in the three-argument of, so the key and fallback rules live in one place.
     */
    companion object {
        /**
         * English defaults keyed by the string form of ErrorCode.code, used only when no server
         * message is supplied. A code string missing from the map gives null here, which the
         * caller turns into "Unknown error.".
         */
        private val ERROR_MESSAGES = mapOf(
            // Codes 1001-1040
            "1001" to "Something went wrong. Please try again.",
            "1002" to "We couldn't verify your palm. Please try again.",
            "1003" to "We couldn't verify your palm. Please try again.",
            "1004" to "Something went wrong. Please try again.",
            "1005" to "Something went wrong. Please try again.",
            "1006" to "Something went wrong. Please try again.",
            "1007" to "We couldn't verify your palm. Please try again.",
            "1008" to "We couldn't verify your palm. Please try again.",
            "1009" to "We couldn't verify your palm. Please try again.",
            "1010" to "We couldn't verify your palm. Please try again.",
            "1011" to "Something went wrong. Please try again.",
            "1012" to "Something went wrong. Please try again.",
            "1013" to "Something went wrong. Please try again.",
            "1014" to "Something went wrong. Please try again.",
            "1015" to "Something went wrong. Please try again.",
            "1016" to "Something went wrong. Please try again.",
            "1017" to "Something went wrong. Please try again.",
            "1018" to "Something went wrong. Please try again.",
            "1019" to "Both palms are required.",
            "1020" to "Something went wrong. Please try again.",
            "1021" to "Something went wrong. Please try again.",
            "1022" to "Something went wrong. Please try again.",
            "1023" to "Something went wrong. Please try again.",
            "1024" to "Something went wrong. Please try again.",
            "1025" to "Something went wrong. Please try again.",
            "1026" to "Something went wrong. Please try again.",
            "1027" to "Something went wrong. Please try again.",
            "1028" to "Something went wrong. Please try again.",
            "1029" to "Something went wrong. Please try again.",
            "1030" to "Your session has expired. Please try again.",
            "1031" to "Something went wrong. Please try again.",
            "1032" to "We couldn't find your account. Please try again.",
            "1033" to "We couldn't find your account. Please try again.",
            "1034" to "We couldn't find your account. Please try again.",
            "1035" to "User palms not found.",
            "1036" to "Review not found.",
            "1037" to "We couldn't verify your palm. Please try again.",
            "1038" to "We couldn't verify your palm. Please try again.",
            "1039" to "We couldn't verify your palm. Please try again.",
            "1040" to "We couldn't sign you in. Your email may not be registered yet, or your credentials may be incorrect. Please check and try again.",

            // User service
            "2001" to "Something went wrong. Please try again.",
            "2002" to "We couldn't find your account. Please try again.",
            "2003" to "Invalid username.",
            "2004" to "Email already in use.",
            "2005" to "No pending email change.",
            "2006" to "Invalid verification code.",
            "2007" to "Verification code expired.",
            "2008" to "Verification rate limit exceeded.",
            "2009" to "We couldn't find your account. Please try again.",
            "2010" to "Review not found.",
            "2011" to "Something went wrong. Please try again.",

            // Palm Matching Service
            "3000" to "Something went wrong. Please try again.",

            // Connect service
            "4000" to "Something went wrong. Please try again.",

            // SDK Session Errors
            "5001" to "Session expired. Please start again.",
            "5002" to "Session not found or already consumed.",
            "5003" to "Please try again.",
            "5004" to "All verification attempts have been used.",
            "5005" to "We couldn't verify your palm. Please try again.",
            "5006" to "Session expired, please try again.",
            "5007" to "Session expired, please try again.",
            "5008" to "Something went wrong. Please contact support.",
            "5009" to "Something went wrong. Please contact support.",
            "5010" to "Account review was permanently rejected.",
            "5011" to "Account enrollment is still under review.",
            "5012" to "Re-enrollment is only allowed when review status is rejected.",
            "5013" to "Too many requests. Please try again later.",
            "5014" to "Something went wrong. Please try again.",
            "5015" to "Please verify your email first.",
            "5016" to "Email has already been verified for this session.",
            "5017" to "Your account is restricted and cannot proceed.",
            "5018" to "Email verification is not available for this session.",

            // SDK Client Errors
            "6101" to "To scan your palm, please allow camera access in your phone's settings.",
            "6102" to "We couldn't complete the scan. Please try again.",
            "6103" to "Session expired. Please try again.",
            "6104" to "User cancelled.",
            "6106" to "Could not load the palm scanning library. Check your internet and try again.",
            "6107" to "Liveness check timed out. Please try again.",

            // Network Errors
            "6001" to "Couldn't connect. Check your internet and try again.",
            "6002" to "Took too long to get a response. Check your connection and try again.",
            "6003" to "Can't resolve our servers. Check your network or try switching networks.",
            "6004" to "Network error. Please check your connection and try again.",
            "6005" to "Secure connection failed. Check your device date & time.",
            "6006" to "Our servers are having issues. Please try again shortly.",

            // Fallback
            "6999" to "Something went wrong. Please try again."
        )

        fun of(
            context: Context,
            code: ErrorCode
        ): SDKError {
            // Passing null makes the table entry the fallback, so only bundled text is offered.
            return of(context, code, null)
        }

        /**
         * Accepts a nullable server message; a null is handled exactly like the two-argument
         * overload.
         */
        fun of(
            context: Context,
            code: ErrorCode,
            serverMessage: String?
        ): SDKError {
            // The key comes from the code string, so a code "5013" gives "error_5013";
            // translations must follow that naming to be found.
            val key = "error_${code.code}"
            // Precedence is server message, then table entry, then the literal. Example: code
            // "5013" with a null serverMessage falls to "Too many requests. Please try again
            // later."; with serverMessage "Slow down" that text is used instead. An empty server
            // message is still non-null and wins over the table.
            val fallback = serverMessage
                ?: ERROR_MESSAGES[code.code]
                ?: "Unknown error."
            // LocaleHelper receives both the key and the fallback; the stored message is whatever
            // it returns.
            val message = LocaleHelper.getLocalizedString(context, key, fallback)
            return SDKError(code, message)
        }

        /**
         * Maps a native error code to an [SDKError]: connectivity codes first,
         * then a direct lookup of the code, else [ErrorCode.UNKNOWN_ERROR]
         * carrying the given message.
         */
        fun fromNativeCode(
            context: LivenessCheckActivity,
            nativeCode: Int,
            message: String
        ): SDKError {
            // Connectivity codes
            val mappedCode = when (nativeCode) {
                -1009 -> ErrorCode.NO_INTERNET       // kNSURLErrorNotConnectedToInternet
                -1001 -> ErrorCode.REQUEST_TIMEOUT    // kNSURLErrorTimedOut
                -1002 -> ErrorCode.DNS_ERROR
                -1003 -> ErrorCode.NETWORK_ERROR
                -1004 -> ErrorCode.TLS_HANDSHAKE_FAILED
                -1005 -> ErrorCode.SERVER_ERROR       // kNSURLErrorNetworkConnectionLost
                else -> null
            }

            // Connectivity codes return before the direct lookup is tried.
            if (mappedCode != null) {
                // The two-argument overload is used, so the native message is dropped and table or
                // localized text is shown.
                return of(context, mappedCode)
            }

            // Try a direct code lookup, then fall back to the catch-all
            val lookup = ErrorCode.ErrorCodeLookup.fromCode(nativeCode.toString())
            // The lookup runs on the decimal string, so nativeCode 5005 is looked up as "5005".
            if (lookup != null) {
                // A recognized code also discards the native message in favour of table or
                // localized text.
                return of(context, lookup)
            }

            // Only here does the native message reach the result, as a fallback ahead of the table
            // entry for UNKNOWN_ERROR; for example nativeCode 42 with no lookup match keeps the
            // given message.
            return of(context, ErrorCode.UNKNOWN_ERROR, message)
        }
    }

    /**
     * Exposes the code string, the same value used to build the resource key and to index the
     * table.
     */
    val rawCode: String
        get() = code.code
}
