/*
 * Suspends the caller while AppInfoFetcher runs on the IO dispatcher.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadOnIo(url: String): AppInfoResponse? =
    withContext(Dispatchers.IO) {
        AppInfoFetcher.getAppInfo(url)
    }
