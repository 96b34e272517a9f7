package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.LivenessCheckActivity

/** Reports an invalid SDK API key error to the activity. */
internal class MissingKeyUiBlock(private val activity: LivenessCheckActivity) : suspend (CoroutineScope) -> Unit {
    /**
     * Always reports SDK_API_KEY_INVALID; the scope is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        activity.showError(
            ErrorFactory.buildError(
                activity,
                ErrorCode.SDK_API_KEY_INVALID
            )
        )
    }
}
