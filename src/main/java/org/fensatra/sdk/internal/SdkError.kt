/*
 * Pairs an ErrorCode with the text shown for it, and holds a table of user-facing messages keyed
 * by raw code strings. codeValue and rawCode both expose the ErrorCode's code string. That string
 * is the form used as a key in errorMessages and matched by ErrorCodeMapper.fromRawCode.
 * withMessage keeps an error's code while swapping its text, so one code can carry text other than
 * its table entry. As a data class, two SdkErrors are equal only when both code and message match,
 * so errors with the same code but different text are unequal.
 */
package org.fensatra.sdk.internal

/**
 * The constructor stores message exactly as given and does not look it up in errorMessages.
 * Callers choose the text, for example by reading errorMessages[code.code].
 */
data class SdkError(
    val code: ErrorCode,
    val message: String
) {
    /**
     * Computed from code on each read rather than stored. If code.code is "1019", this returns
     * "1019".
     */
    val codeValue: String get() = code.code
    /**
     * Reads the same code.code as codeValue, so the two properties always return equal strings.
     */
    val rawCode: String get() = code.code

    /**
     * Replaces the data-class default. It prints the SDKError prefix and code through code's own
     * toString, which need not be the raw code string.
     */
    override fun toString(): String = "SDKError(code=$code, message=$message)"

    /**
     * Holds members shared by all errors rather than kept per instance. errorMessages is a
     * read-only map from raw code strings to text, and many codes share the same generic sentence.
     * Map.get returns null for a code that is not listed, so a caller that reads it needs its own
     * fallback text.
     */
    companion object {
        /**
         * Builds a new error with the same code and the new text and leaves the original
         * unchanged. For example, withMessage(SdkError(c, "a"), "b") gives SdkError(c, "b").
         */
        fun withMessage(error: SdkError, message: String): SdkError =
            SdkError(error.code, message)

        // User-facing message for each raw error code
        val errorMessages = mapOf(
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
            "3000" to "Something went wrong. Please try again.",
            "4000" to "Something went wrong. Please try again.",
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
            "6101" to "To scan your palm, please allow camera access in your phone's settings.",
            "6102" to "We couldn't complete the scan. Please try again.",
            "6103" to "Session expired. Please try again.",
            "6104" to "User cancelled.",
            "6106" to "Could not load the palm scanning library. Check your internet and try again.",
            "6107" to "Liveness check timed out. Please try again.",
            "6001" to "Couldn't connect. Check your internet and try again.",
            "6002" to "Took too long to get a response. Check your connection and try again.",
            "6003" to "Can't resolve our servers. Check your network or try switching networks.",
            "6004" to "Network error. Please check your connection and try again.",
            "6005" to "Secure connection failed. Check your device date & time.",
            "6006" to "Our servers are having issues. Please try again shortly.",
            "6999" to "Something went wrong. Please try again.",
        )
    }
}
