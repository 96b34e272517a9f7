/*
 * A click callback that ignores the view and calls ScanController.onClick with its owner.
 */
package org.fensatra.sdk.internal

import android.view.View

internal class ViewClickListener(private val owner: ScanController) : (View) -> Unit {
    override fun invoke(v: View) {
        ScanController.onClick(owner)
    }
}
