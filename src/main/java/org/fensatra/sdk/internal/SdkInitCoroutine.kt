/*
 * Runs native library setup and completes the deferred with success or with the thrown error.
 * Afterwards it clears the shared ready deferred, under its mutex, only if that deferred is still
 * this one.
 */
package org.fensatra.sdk.internal

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.withLock

/** Body of the SDK init coroutine. */
internal suspend fun runSdkInit(appContext: Context, deferred: CompletableDeferred<Unit>) {
    try {
        NativeLibManager.initOnIo(appContext)
        deferred.complete(Unit)
    } catch (t: Throwable) {
        deferred.completeExceptionally(t)
    } finally {
        NativeLibManager.getMutex().withLock {
            // The identity check stops this run from clearing a newer init's deferred.
            if (NativeLibManager.getReadyDeferred() === deferred) {
                NativeLibManager.clearReadyDeferred()
            }
        }
    }
}
