/*
 * Scan outcome: success with a result, or an ApiError with an optional body override, retried
 * either from email input or with a new session.
 */
package org.fensatra.sdk

sealed class ScanStep {
    data class Success(val result: VeryResult) : ScanStep()

    data class RetryFromEmailInput(
        val error: ApiError,
        val bodyOverride: String?
    ) : ScanStep()

    data class RetryNewSession(
        val error: ApiError,
        val bodyOverride: String?
    ) : ScanStep()
}
