package app.error

import org.fensatra.sdk.internal.ErrorCode
import org.fensatra.sdk.internal.SdkError

/**
 * Maps an [SdkError] to a user-facing [ErrorPresentation]: reason, icon,
 * message, and button titles. Each text is given as a string resource key
 * together with a default fallback.
 */
object ErrorPresentations {

    // Transient connectivity: wifi icon + retry ("Try again").
    private val CONNECTION_LOST = ErrorPresentation(
        category = ErrorReason.CONNECTION,
        iconAsset = "wifi-off-line",
        titleKey = "error_title_connection_lost",
        defaultTitle = "Connection lost",
        bodyKey = "error_body_connection_lost",
        defaultBody = "You're offline. Check your internet.",
        ctaKey = "error_cta_try_again",
        defaultCTA = "Try again"
    )

    // Rate limited: time/clock icon + retry ("Try again").
    private val RATE_LIMITED = ErrorPresentation(
        category = ErrorReason.RATE_LIMITED,
        iconAsset = "time-line",
        titleKey = "error_title_rate_limited",
        defaultTitle = "Just a moment",
        bodyKey = "error_body_rate_limited",
        defaultBody = "Try again in a moment.",
        ctaKey = "error_cta_try_again",
        defaultCTA = "Try again"
    )

    // Session expired: restart icon + restart ("Start over") to retry.
    private val SESSION_EXPIRED = ErrorPresentation(
        category = ErrorReason.SESSION_EXPIRED,
        iconAsset = "refresh-line",
        titleKey = "error_title_session_expired",
        defaultTitle = "Let's try that again",
        bodyKey = "error_body_session_expired",
        defaultBody = "Your session timed out. Let's try that again.",
        ctaKey = "error_cta_start_over",
        defaultCTA = "Start over"
    )

    // Nonce consumed: info icon + "Check my account".
    private val NONCE_CONSUMED = ErrorPresentation(
        category = ErrorReason.NONCE_CONSUMED,
        iconAsset = "information-line",
        titleKey = "error_title_check_account",
        defaultTitle = "Check your account",
        bodyKey = "error_body_check_account",
        defaultBody = "Your last attempt may have already gone through.",
        ctaKey = "error_cta_check_account",
        defaultCTA = "Check my account"
    )

    // Camera permission: camera-off icon + "Open settings" to grant access.
    private val CAMERA_PERMISSION = ErrorPresentation(
        category = ErrorReason.CAMERA_PERMISSION,
        iconAsset = "camera-off-line",
        titleKey = "error_title_camera_permission",
        defaultTitle = "We need your camera",
        bodyKey = "error_body_camera_permission",
        defaultBody = "Turn on camera access in settings.",
        ctaKey = "error_cta_open_settings",
        defaultCTA = "Open settings"
    )

    /**
     * Returned only for SDK_VERIFICATION_FAILED (5005). The message is fixed rather than taken
     * from SdkError.message.
     */
    private val PALM_MISMATCH = ErrorPresentation(
        category = ErrorReason.PALM_MISMATCH,
        iconAsset = "error-warning-line",
        titleKey = "error_title_palm_mismatch",
        defaultTitle = "That didn't match",
        bodyKey = "error_body_palm_mismatch",
        defaultBody = "We couldn't verify your palm.",
        ctaKey = "error_cta_try_again",
        defaultCTA = "Try again"
    )

    // Functional scan failure: alert icon + retry ("Try again").
    private val SCAN_FAILED = ErrorPresentation(
        category = ErrorReason.SCAN_FAILED,
        iconAsset = "error-warning-line",
        titleKey = "error_title_scan_failed",
        defaultTitle = "Let's try that again",
        bodyKey = "error_body_scan_failed",
        defaultBody = "Move to better lighting and keep your hand steady.",
        ctaKey = "error_cta_try_again",
        defaultCTA = "Try again"
    )

    // Restrictive: user-forbid icon + "contact support" (no retry).
    private val RESTRICTIVE = ErrorPresentation(
        category = ErrorReason.RESTRICTIVE,
        iconAsset = "user-forbid-line",
        titleKey = "error_title_restrictive",
        defaultTitle = "We can't continue",
        bodyKey = "error_body_restrictive",
        defaultBody = "We're unable to complete this right now.",
        ctaKey = "error_cta_contact_support",
        defaultCTA = "Contact support"
    )

    // Setup issue: alert icon + "Close" (no retry).
    private val SETUP_ISSUE = ErrorPresentation(
        category = ErrorReason.SETUP_ISSUE,
        iconAsset = "error-warning-line",
        titleKey = "error_title_setup_issue",
        defaultTitle = "Please get in touch",
        bodyKey = "error_body_setup_issue",
        defaultBody = "This app has a setup problem. Please contact support.",
        ctaKey = "error_cta_close",
        defaultCTA = "Close"
    )

    // Enrollment mismatch: "Let's try that again" with distinct refresh icon.
    private val ENROLLMENT_MISMATCH = ErrorPresentation(
        category = ErrorReason.ENROLLMENT_MISMATCH,
        iconAsset = "refresh-line",
        titleKey = "error_title_enrollment_mismatch",
        defaultTitle = "Let's try that again",
        bodyKey = "error_body_enrollment_mismatch",
        defaultBody = "We couldn't verify the palm scans. Please try again under a better lighting condition",
        ctaKey = "error_cta_try_again",
        defaultCTA = "Try again"
    )

    /**
     * Returned for INTERNAL_ERROR, UNKNOWN_ERROR and, through the else branch, every code not
     * listed in forError.
     */
    private val SERVER_TRANSIENT = ErrorPresentation(
        category = ErrorReason.SERVER_TRANSIENT,
        iconAsset = "error-warning-line",
        titleKey = "error_title_server_transient",
        defaultTitle = "Let's try that again",
        bodyKey = "error_body_server_transient",
        defaultBody = "If this issue continues, please contact support.",
        ctaKey = "error_cta_try_again",
        defaultCTA = "Try again"
    )

    /**
     * Picks a presentation from the code alone; SdkError.message is not consulted. Because
     * ErrorCode is an enum, the else branch keeps this exhaustive, so a newly added code compiles
     * and shows SERVER_TRANSIENT until it is listed here. Each code appears once, so branch order
     * has no effect.
     */
    fun forError(error: SdkError): ErrorPresentation = when (error.code) {
        ErrorCode.INTERNAL_ERROR -> SERVER_TRANSIENT
        // The 1012 code is grouped with the 5006/5007 codes as an expired session.
        ErrorCode.NONCE_INVALID -> SESSION_EXPIRED
        ErrorCode.SDK_VERIFICATION_FAILED -> PALM_MISMATCH
        ErrorCode.SDK_ENROLLMENT_FAILED -> ENROLLMENT_MISMATCH
        // Exhausted attempts offer "Start over" rather than a plain retry.
        ErrorCode.SDK_VERIFICATION_EXHAUSTED -> SESSION_EXPIRED
        ErrorCode.SDK_SESSION_INVALID , ErrorCode.SDK_SESSION_EXPIRED -> SESSION_EXPIRED
        ErrorCode.SDK_ACCOUNT_REJECTED, ErrorCode.SDK_ACCOUNT_PENDING_REVIEW -> RESTRICTIVE
        ErrorCode.SDK_RATE_LIMITED -> RATE_LIMITED
        ErrorCode.CAPTURE_FAILED -> SCAN_FAILED
        ErrorCode.SDK_RE_ENROLLMENT_NOT_ALLOWED -> RESTRICTIVE
        ErrorCode.SDK_API_KEY_REVOKED -> SETUP_ISSUE
        ErrorCode.SDK_API_KEY_INVALID -> SETUP_ISSUE
        ErrorCode.CAMERA_PERMISSION_DENIED -> CAMERA_PERMISSION
        // SERVER_ERROR (6006) is not in this group. Even when it comes from native -1005 it falls
        // to SERVER_TRANSIENT, not CONNECTION_LOST.
        ErrorCode.REQUEST_TIMEOUT, ErrorCode.DNS_ERROR, ErrorCode.NO_INTERNET, ErrorCode.NETWORK_ERROR, ErrorCode.TLS_HANDSHAKE_FAILED -> CONNECTION_LOST
        ErrorCode.SDK_NONCE_INVALID, ErrorCode.SDK_NONCE_EXPIRED -> SESSION_EXPIRED
        ErrorCode.SDK_PALM_MODEL_INVALID -> SCAN_FAILED
        // An unverified email offers "Contact support", with no retry.
        ErrorCode.SDK_EMAIL_NOT_VERIFIED -> RESTRICTIVE
        ErrorCode.SDK_ACCOUNT_RESTRICTED -> RESTRICTIVE
        ErrorCode.SDK_EMAIL_FLOW_DISABLED -> SETUP_ISSUE
        ErrorCode.UNKNOWN_ERROR -> SERVER_TRANSIENT
        else -> SERVER_TRANSIENT
    }
}
