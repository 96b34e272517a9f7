/*
 * Suspends the caller for the given number of milliseconds using coroutine delay.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.delay

internal class DelaySuspendLambda : suspend (Long) -> Unit {
    override suspend fun invoke(delayMillis: Long) {
        delay(delayMillis)
    }
}
