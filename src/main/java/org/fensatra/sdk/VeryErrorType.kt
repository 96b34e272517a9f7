/*
 * Groups the SDK's error codes into client, network and liveness errors, and each constant holds
 * its numeric code as a string.
 */
package org.fensatra.sdk

/**
 * Error types with their codes
 */
enum class VeryErrorType(val code: String) {
    // Client-side errors
    CAMERA_PERMISSION_DENIED("6101"),
    CAPTURE_FAILED("6102"),
    SESSION_EXPIRED("6103"),
    USER_CANCELED("6104"),

    // Network errors
    NO_INTERNET("6001"),
    TIMEOUT("6002"),
    DNS_ERROR("6003"),
    NETWORK_ERROR("6004"),
    TLS_ERROR("6005"),
    SERVER_ERROR("6006"),

    // Liveness errors
    VERIFICATION_FAILED("5005"),
    ENROLLMENT_FAILED("5003"),
    VERIFICATION_EXHAUSTED("5004");

    companion object {
        /**
         * A null code means no error and returns null; a code that matches no constant, such as
         * "1234", maps to SERVER_ERROR, while "5005" returns VERIFICATION_FAILED.
         */
        fun fromCode(code: String?): VeryErrorType? {
            return if (code == null) null
            else values().firstOrNull { it.code == code } ?: SERVER_ERROR
        }
    }
}
