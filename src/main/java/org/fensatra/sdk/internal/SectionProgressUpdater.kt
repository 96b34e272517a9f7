/*
 * Pushes the shared completed-section count, read at run time, into scanner's progress view,
 * skipping it when activity is finishing or destroyed or no view exists.
 */
package org.fensatra.sdk.internal

import kotlin.jvm.internal.Ref
import org.fensatra.sdk.ScanActivity

class SectionProgressUpdater(
    private val activity: ScanActivity,
    private val scanner: ScanActivity,
    private val completedSections: Ref.IntRef
) : Runnable {
    override fun run() {
        if (!activity.isFinishing && !activity.isDestroyed) {
            val progressView = ScanActivity.getProgressView(scanner)
            progressView?.setCompletedSections(completedSections.element)
        }
    }
}
