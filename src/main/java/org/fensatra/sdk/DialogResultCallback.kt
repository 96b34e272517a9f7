/*
 * Ignores which dialog outcome arrived and just invokes the wrapped RunOnceAction.
 */
package org.fensatra.sdk

import app.dialog.DialogOutcome

internal class DialogResultCallback(private val action: RunOnceAction) : (DialogOutcome) -> Unit {
	override fun invoke(outcome: DialogOutcome) {
		action.invoke()
	}
}
