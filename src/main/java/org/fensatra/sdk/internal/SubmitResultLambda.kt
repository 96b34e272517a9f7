package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope

/**
 * Background task that submits the liveness result. Any failure is logged and
 * ignored so the flow is never interrupted.
 */
internal class SubmitResultLambda(
    private val session: LivenessSession,
    private val apiKey: String,
    private val payload: ResultPayload,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Catches Throwable, not only Exception, so Errors thrown by submitResult are also logged
        // and never propagate out of this task.
        try {
            LivenessApi.submitResult(session.sessionId, apiKey, session.nonce, payload)
        } catch (e: Throwable) {
            Logger.warn("VerySDK-LivenessTO", "submitResult threw (ignored): ${e.message}")
        }
    }
}
