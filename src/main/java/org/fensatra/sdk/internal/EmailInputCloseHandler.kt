/*
 * A view click handler that finishes the EmailInputActivity it was built with, whichever view was
 * clicked.
 */
package org.fensatra.sdk.internal

import android.view.View
import org.fensatra.sdk.EmailInputActivity

/**
 * Click handler that finishes [EmailInputActivity].
 */
internal class EmailInputCloseHandler(private val activity: EmailInputActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        activity.finish()
    }
}
