/*
 * Eleven failure categories; ordinals follow declaration order, so inserting or reordering
 * constants changes them.
 */
package org.fensatra.sdk.internal;

public enum FailureReason {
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
