package org.fensatra.sdk

/** Runs the close action of the given [LivenessErrorActivity]. */
class ErrorActivityCloseAction(private val activity: LivenessErrorActivity) : () -> Unit {
    /**
     * Only closes the error screen; no new check is started.
     */
    override fun invoke() = activity.closeScreen()
}
