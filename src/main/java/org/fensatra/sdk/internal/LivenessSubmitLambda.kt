package org.fensatra.sdk.internal

/**
 * Submits a liveness result. Errors are caught so a failed submission is only logged.
 */
internal class LivenessSubmitLambda(

    private val session: SessionData,

    private val sdkKey: String,

    private val callback: RequestCallback
) {

    /** Sends the result through [ApiClient]; any failure is logged and ignored. */
    suspend fun run() {
        // Throwable also covers Errors and coroutine CancellationException; both are logged here
        // instead of propagating.
        try {
            ApiClient.sendRequestAsync(session.sessionId, sdkKey, session.token, callback)
        } catch (e: Throwable) {
            Logger.w("VerySDK-LivenessTO", "submitResult threw (ignored): ${e.message}")
        }
    }
}
