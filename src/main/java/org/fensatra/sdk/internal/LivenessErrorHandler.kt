/*
 * Reports the error when the error screen holds no config. Otherwise it relaunches
 * LivenessCheckActivity in liveness-only mode with the error shown, carrying the original launch
 * extras, and closes the error screen.
 */
package org.fensatra.sdk.internal

import android.content.Intent
import org.fensatra.sdk.LivenessCheckActivity
import org.fensatra.sdk.LivenessErrorActivity

internal class LivenessErrorHandler(
    private val activity: LivenessErrorActivity
) : () -> Unit {

    override fun invoke() {
        val configToUse = activity.config
        if (configToUse == null) {
            activity.reportError()
        } else {
            val intent = Intent(activity, LivenessCheckActivity::class.java).apply {
                // The launch settings the scan was started with (mode, timeout), when passed on.
                activity.intent.getBundleExtra("relaunch_extras")?.let { putExtras(it) }
                // These are added after the copied extras, so they override any same-named keys in
                // that bundle.
                putExtra("config", configToUse)
                putExtra("liveness_only", true)
                putExtra("show_error", true)
            }
            activity.startActivity(intent)
            activity.finish()
        }
        
    }

}
