package org.fensatra.sdk.internal

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Waits for [NativeLibManager] to become ready for the given context.
 * Any failure is caught and ignored.
 */
internal class InitSdkJob(
    private val scope: CoroutineScope,
    private val context: Context,
) {
    suspend fun run() {
        // Failures from awaitReady are swallowed, so run never throws and callers cannot tell
        // whether it succeeded.
        kotlin.runCatching {
            NativeLibManager.awaitReady(context)
        }
    }
}
