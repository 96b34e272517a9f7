/*
 * Shows a full-screen loading overlay on an activity's decor view and removes it again. show
 * clears any earlier overlay, then sets icon visibility, message text and ring tint, attaches the
 * view and registers a handle, and starts the rotation on a later main-loop pass. dismiss stops
 * the rotation and detaches the view.
 */
package org.fensatra.sdk.internal

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

internal object LoadingOverlay {

    fun showSimple(
        activity: Activity,
        tintColor: Int? = null,
        showIcon: Boolean = true
    ) {
        show(activity, null, tintColor, showIcon)
    }

    fun show(
        activity: Activity,
        message: String?,
        tintColor: Int?,
        showIcon: Boolean = true
    ) {
        // This runs first, so an earlier overlay is stopped and detached before the new one is
        // built.
        dismiss()

        // The view builds its layout in its constructor.
        val overlay = LoadingOverlayView(activity)
        overlay.iconImageView.visibility = if (showIcon) View.VISIBLE else View.GONE
        message?.let { overlay.messageView.text = it }

        tintColor?.let {
            // The tint applies only when the ring's background is a RingStrokeDrawable; with any
            // other background the color is ignored.
            val stroke = overlay.ringView.background as? RingStrokeDrawable ?: return@let
            stroke.setColor(it)
            overlay.ringView.invalidate()
        }

        // If the decor view is not a ViewGroup, the overlay is never attached, rotated or
        // registered.
        val decor = activity.window.decorView as? ViewGroup ?: return
        decor.addView(overlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Runs on a later main-loop pass, after the overlay has been attached; the overlay stays
        // until dismiss.
        overlay.post { overlay.startRotation() }
        OverlayRegistry.register(OverlayHandle(activity, overlay))
    }

    private fun hideView(overlay: LoadingOverlayView) {
        overlay.visibility = View.GONE
    }

    fun dismiss() {
        // The registry entry is cleared even when no overlay instance exists.
        OverlayRegistry.current = null
        LoadingOverlayView.getInstance()?.let { overlay ->
            overlay.stopRotation()
            (overlay.parent as? ViewGroup)?.removeView(overlay)
        }
        LoadingOverlayView.setInstance(null)
    }
}
