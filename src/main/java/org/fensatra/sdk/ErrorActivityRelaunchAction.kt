package org.fensatra.sdk

import android.content.Intent

/** Re-launches [LivenessCheckActivity] with the activity's config, or closes the screen when there is none. */
class ErrorActivityRelaunchAction(private val activity: LivenessErrorActivity) : () -> Unit {
    override fun invoke() {
        val cfg = activity.config
        // With no config there is nothing to relaunch, so the screen just closes.
        if (cfg == null) { activity.closeScreen(); return }
        activity.startActivity(
            Intent(activity, LivenessCheckActivity::class.java).apply {
                putExtra("config", cfg)
                putExtra("liveness_only", true)
                putExtra("show_error", true)
            }
        )
        // Finishes after starting the check, so the error screen does not stay in the back stack.
        activity.finish()
    }
}
