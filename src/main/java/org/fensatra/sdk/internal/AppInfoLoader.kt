package org.fensatra.sdk.internal

import org.fensatra.sdk.AuthActivity

internal class AppInfoLoader(
    private val activity: AuthActivity,
    private val appInfo: AppInfoResponse?
) {
    suspend fun load() {
        // A missing config still sends the request, with an empty key.
        val result = SessionApi.getAppInfo(activity.config?.sdkKey ?: "")

        // The request may finish after the activity is closing, so initialization and all UI work
        // are skipped then.
        if (!activity.isDestroyed && !activity.isFinishing) {
            activity.hideLoading()
            result.data?.also {
                activity.cacheAppInfo(it)
                activity.applyAppInfo(it)
            } ?: run {
                // Only surface the error when no previously loaded app info is available
                if (appInfo == null) {
                    // With no error attached, code 0 and a generic message are used.
                    val error = result.error
                    activity.showErrorSheet(
                        ErrorFactory.buildErrorFromCode(
                            activity,
                            error?.code ?: 0,
                            error?.message ?: "Failed to load app info",
                            error?.requestIdSuffix
                        )
                    )
                }
            }
        }
    }
}
