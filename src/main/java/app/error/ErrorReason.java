package app.error;

/**
 * Categorical reason for a user-facing error.
 */
public enum ErrorReason {
    /**
     * Declaration order fixes ordinal(), so reordering these changes each ordinal value.
     */
    CONNECTION,
    RATE_LIMITED,
    SESSION_EXPIRED,
    NONCE_CONSUMED,
    CAMERA_PERMISSION,
    PALM_MISMATCH,
    SCAN_FAILED,
    RESTRICTIVE,
    SETUP_ISSUE,
    SERVER_TRANSIENT,
    ENROLLMENT_MISMATCH,
}
