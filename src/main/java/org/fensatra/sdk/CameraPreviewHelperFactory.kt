/*
 * Builds a CameraPreviewHelper from a context, lifecycle owner and preview view; @JvmStatic lets
 * Java callers call create without going through INSTANCE.
 */
package org.fensatra.sdk

import android.content.Context
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

object CameraPreviewHelperFactory {
    @JvmStatic
    fun create(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView
    ): CameraPreviewHelper {
        return CameraPreviewHelper(context, lifecycleOwner, previewView)
    }
}
