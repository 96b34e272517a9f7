/*
 * Shows one full-screen loading overlay over an activity's decor view and removes it again.
 * showLoading calls dismissLoading first, so a new overlay replaces any earlier one. It then
 * builds the view, applies the icon, message and progress, attaches it and registers a dismiss
 * listener. dismissLoading clears that listener and detaches the overlay held in
 * AppConfigHolder.current.
 */
package org.fensatra.sdk.internal

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

internal object LoadingOverlayManager {

    fun showLoading(
        activity: Activity,
        message: String? = null,
        progress: Int? = null,
        showIcon: Boolean = true
    ) {
        dismissLoading()

        val loadingView = AppConfigHolder(activity, 0)
        loadingView.attachViews()

        loadingView.iconImageView.visibility = if (showIcon) View.VISIBLE else View.GONE

        if (message != null) {
            loadingView.loadingLabel.text = message
        }

        // Progress is applied only when the ring view's background is a RingDrawable; otherwise it
        // is skipped without notice.
        if (progress != null) {
            val ringDrawable = loadingView.ringView.background as? RingDrawable
            ringDrawable?.let {
                it.setProgress(progress)
                loadingView.ringView.invalidate()
            }
        }

        // If the decor view is not a ViewGroup, the overlay is built but never attached, and no
        // dismiss listener is registered.
        val rootView = activity.window.decorView as? ViewGroup ?: return
        rootView.addView(
            loadingView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )

        // Started on the next frame, once attached; the overlay stays until dismissLoading.
        loadingView.post {
            loadingView.startRotation()
        }

        CallbackHolder.register(LoadingDismissListener(activity, loadingView))
    }

    fun dismissLoading() {
        CallbackHolder.dismissListener = null

        AppConfigHolder.current?.let { existing ->
            existing.cleanup()
            val parent = existing.parent as? ViewGroup
            parent?.removeView(existing)
        }
        AppConfigHolder.current = null
    }
}
