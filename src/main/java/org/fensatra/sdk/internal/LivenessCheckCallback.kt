/*
 * Forwards a no-argument callback to LivenessCheckActivity.toggleCameraExternally for the activity
 * it holds.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.LivenessCheckActivity

internal class LivenessCheckCallback(private val activity: LivenessCheckActivity) : Function0<Unit> {
    override fun invoke() {
        LivenessCheckActivity.toggleCameraExternally(activity)
    }
}
