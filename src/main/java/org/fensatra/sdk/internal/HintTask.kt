/*
 * Suspend task that waits 500 ms, then takes up to five frame-rate samples 100 ms apart and calls
 * onFlashlightTimeout if their average score passes. It stops silently once the camera is ready or
 * the activity is finishing or destroyed.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.ScanActivity

internal class HintTask(private val activity: ScanActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        kotlinx.coroutines.delay(500)

        val samples = ArrayList<Double>(5)
        for (i in 0 until 5) {
            if (activity.isCameraReady || activity.isFinishing || activity.isDestroyed) return
            // Null readings are skipped, so the average may rest on fewer than five samples.
            ScanActivity.computeFrameRate(activity)?.let { samples.add(it.toDouble()) }
            if (i < 4) kotlinx.coroutines.delay(100)
        }
        if (activity.isCameraReady || activity.isFinishing || activity.isDestroyed) return

        val avg = ScoreUtils.averageScore(samples)
        val avgLabel = avg?.let { "%.2f".format(it) } ?: "nil"
        Logger.debug(
            "VerySDK-ScanActivity",
            "auto-flash exposure probe: avgScore=$avgLabel samples=${samples.size} " +
                "threshold=40.0"
        )
        if (ScoreUtils.isPassingScore(avg)) activity.onFlashlightTimeout()
    }
}
