package org.fensatra.sdk.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

import org.fensatra.sdk.ScanActivity

/** Resets the gesture state and the adjustment hint; reports progress unless [showResult] is set. */
internal class ScanHintUpdate(
    private val activity: ScanActivity,
    private val showResult: Boolean,
    private val resultIndex: Ref.IntRef
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Passing captureFlags as both arguments, with zero, false and null, resets the gesture
        // state.
        activity.applyGestureState(activity.captureFlags, activity.captureFlags, 0, false, null)
        activity.adjustmentHintView.showIdle()
        // When a result is being shown, progress is not reported.
        if (!showResult) {
            activity.onProgress(resultIndex.element)
        }
    }
}
