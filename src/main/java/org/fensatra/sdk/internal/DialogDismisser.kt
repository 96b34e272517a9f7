/*
 * Dismisses the wrapped dialog when invoked and ignores whatever cause it receives.
 */
package org.fensatra.sdk.internal

import android.app.AlertDialog

internal class DialogDismisser(private val dialog: AlertDialog) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        dialog.dismiss()
    }
}
