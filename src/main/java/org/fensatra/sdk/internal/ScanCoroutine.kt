/*
 * Creates a session, runs main-thread preparation, then stores the session and starts the capture
 * loop if one was created.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.fensatra.sdk.ScanActivity

internal class ScanCoroutine(private val activity: ScanActivity) {
    suspend fun run() {
        val session = activity.createSessionAsync()

        // Preparation runs on the main dispatcher even when session creation returned null.
        withContext(Dispatchers.Main) {
            activity.prepareOnMain()
        }

        if (session == null) return
        activity.setSession(session)
        activity.runCaptureLoop(session)
    }
}
