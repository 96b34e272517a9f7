/*
 * Moves the SessionEnrollRequest call off the caller's thread and returns its possibly null
 * SyncResponse once that call finishes.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the request on the IO dispatcher
internal suspend fun IoTaskCoroutine(payload: String, endpointUrl: String, headers: List<org.fensatra.sdk.HttpHeader>, integrityToken: String): SyncResponse? =
    withContext(Dispatchers.IO) {
        SessionEnrollRequest(payload, endpointUrl, headers, integrityToken)
    }
