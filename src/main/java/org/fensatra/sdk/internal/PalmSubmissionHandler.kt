package org.fensatra.sdk.internal

/**
 * The submit delegate the scan screen calls: creates a session (SessionResult or ErrResult) and
 * submits the captures (SuccessResult, RetryNewSession, RetryFromEmailInput or an account result).
 */
interface PalmSubmissionHandler {
    suspend fun createSession(sdkKey: String, userId: String?): BaseRecord

    suspend fun submit(
        session: ScanSession,
        palmModels: List<String>,
        sdkKey: String,
        externalUserId: String?
    ): BaseComponent
}
