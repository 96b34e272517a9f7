/*
 * Refreshes config via ConfigPrefetcher and discards any thrown failure.
 */
package org.fensatra.sdk.internal

import android.content.Context

internal object PrefetchConfigCoroutine {
    suspend fun prefetch(appContext: Context) {
        runCatching { ConfigPrefetcher.refresh(appContext) }
    }
}
