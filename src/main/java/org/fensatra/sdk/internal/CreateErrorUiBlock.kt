/*
 * Suspend block that shows the liveness activity an error built from a session-creation failure. A
 * null result falls back to code 0 and a default message.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.LivenessCheckActivity

internal class CreateErrorUiBlock(
    private val activity: LivenessCheckActivity,
    private val result: SessionCreateError?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val code = result?.code ?: 0
        val message = result?.message ?: "Failed to create liveness session"
        activity.showError(
            ErrorFactory.buildErrorFromCode(
                activity,
                code,
                message,
                null
            )
        )
    }
}
