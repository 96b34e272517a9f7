/*
 * Exposes the liveness activity's torch state as a no-argument Boolean function callers can
 * invoke.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.LivenessCheckActivity

internal class LivenessCheckProvider(private val activity: LivenessCheckActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.isTorchOn()
}
