/*
 * Builds a CameraPreviewHelper from a context, lifecycle owner and preview view. Callers construct
 * the helper in one place rather than calling its constructor directly.
 */
package org.fensatra.sdk.internal

import android.content.Context
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import org.fensatra.sdk.CameraPreviewHelper

internal object CameraPreviewFactory {

    fun createPreviewHelper(context: Context, lifecycleOwner: LifecycleOwner, previewView: PreviewView): CameraPreviewHelper {
        return CameraPreviewHelper(context, lifecycleOwner, previewView)
    }

}
