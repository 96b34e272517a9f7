/*
 * Suspends until a palm capture queued on the activity's camera executor resumes the continuation,
 * and returns its result. The three handles are read together under handleLock so the capture gets
 * one consistent set, then wrapped in Refs and passed to ScanCaptureTask with the continuation. If
 * the capture cannot start because the executor is shut down, a handle is zero or execution is
 * rejected, the coroutine resumes with null.
 */
package org.fensatra.sdk.internal

import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import org.fensatra.sdk.ScanActivity

internal class PalmResultTask(
    private val activity: ScanActivity,
    private val stageName: String,
    private val stageDetail: String,
    private val flash: Boolean,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = suspendCancellableCoroutine<Any?> { cont ->
        if (activity.cameraExecutor.isShutdown) {
            cont.resume(null); return@suspendCancellableCoroutine
        }

        val palmHandle = Ref.LongRef()
        val palmDetectedHandle = Ref.LongRef()
        val captureStatusHandle = Ref.LongRef()
        synchronized(activity.handleLock) {
            palmHandle.element = activity.palmHandle
            palmDetectedHandle.element = activity.palmDetectedHandle
            captureStatusHandle.element = activity.captureStatusHandle
        }
        if (palmHandle.element == 0L || palmDetectedHandle.element == 0L || captureStatusHandle.element == 0L) {
            Logger.error("VerySDK-ScanActivity", "getPalmResult called without an active handle")
            cont.resume(null); return@suspendCancellableCoroutine
        }

        // Shutdown can still happen between the isShutdown check and execute. Catching the
        // rejection resumes with null instead of leaving the coroutine suspended.
        try {
            activity.cameraExecutor.execute(
                ScanCaptureTask(
                    activity,
                    stageName,
                    stageDetail,
                    palmHandle,
                    palmDetectedHandle,
                    captureStatusHandle,
                    flash,
                    cont
                )
            )
        } catch (_: RejectedExecutionException) {
            Logger.warn("VerySDK-ScanActivity", "cameraExecutor rejected task, executor shut down")
            cont.resume(null)
        }
    }
}
