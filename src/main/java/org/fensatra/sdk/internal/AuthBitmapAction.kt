package org.fensatra.sdk.internal

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.AuthActivity

/** Applies [bitmap] to [activity], but only if the activity is neither destroyed
 *  nor finishing when this runs. */
internal class AuthBitmapAction(
    private val activity: AuthActivity,
    private val bitmap: Bitmap,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Checked when the task runs, not when it is created, because the activity may finish in
        // between.
        if (activity.isDestroyed || activity.isFinishing) return
        AuthActivity.applyLogoBitmap(activity, bitmap)
    }
}
