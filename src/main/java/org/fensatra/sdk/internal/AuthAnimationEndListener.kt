/*
 * Animator listener that, once its animation ends, passes the stored AuthActivity to
 * SdkExitHandler.exitCancelled; all other animation events are ignored.
 */
package org.fensatra.sdk.internal

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import org.fensatra.sdk.AuthActivity
import org.fensatra.sdk.SdkExitHandler

internal class AuthAnimationEndListener(
    private val activity: AuthActivity,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        SdkExitHandler.exitCancelled(activity)
    }
}
