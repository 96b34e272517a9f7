/*
 * Creates a session from the activity's config and routes AuthActivity by the result: an error
 * sheet on failure, a hand-off for restricted or pending users, otherwise the scanner or
 * enrollment. Every step after the network call needs the activity still alive.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope

import org.fensatra.sdk.AuthActivity

/**
 * Handles the auth flow routing: creates a session, inspects userStatus,
 * and launches the appropriate sub-activity.
 */
internal class AuthFlowRouter(
    private val activity: AuthActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A null config still makes the call, with an empty sdkKey and null ids.
        val result = SessionApi.createSession(activity.config?.sdkKey ?: "", activity.config?.userId, activity.config?.clientReferenceId)
        if (activity.isDestroyed || activity.isFinishing) return
        activity.hideLoading()
        val sessionData = result.data
        if (sessionData == null) {
            val apiErr = result.error
            Logger.warn("VendorSDK-AuthActivity", "createSession failed: " + (apiErr?.message ?: "Failed to create session"))
            // A missing error object yields code 0 and the default message.
            activity.showErrorSheet(ErrorFactory.buildErrorFromCode(activity, apiErr?.code ?: 0, apiErr?.message ?: "Failed to create session", apiErr?.requestIdSuffix))
            return
        }
        
        activity.setSession(sessionData)
        Logger.log("VendorSDK-AuthActivity", "Session created: id=" + sessionData.sessionId + ", flow=" + sessionData.flow + ", accountStatus=" + sessionData.accountStatus)
        
        // Restricted is tested before pending; a null config here returns with loading hidden and
        // the activity left open.
        if (sessionData.userStatus == "restricted") {
            val cfg = activity.config ?: return
            activity.startActivity(RestrictedNavigator.createIntent(activity, cfg))
            activity.finishAfterResult()
            return
        }
        
        if (sessionData.userStatus == "pending") {
            val cfg = activity.config ?: return
            activity.startActivity(IntentFactory.createIntent(activity, cfg))
            activity.finishAfterResult()
            return
        }
        
        if (sessionData.skipEmail) {
            activity.openScanner()
        } else {
            val uid = activity.config?.userId
            // A blank id such as "  " counts as absent and leads to enrollment.
            if (uid == null || uid.isBlank()) {
                activity.launchEnrollment()
            } else {
                activity.openScanner()
            }
        }
    }
}
