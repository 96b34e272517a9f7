/*
 * Runs the callback at most once; any holder of the shared BooleanRef can also block it.
 */
package org.fensatra.sdk

import kotlin.jvm.internal.Ref

internal class RunOnceAction(
	private val ran: Ref.BooleanRef,
	private val callback: () -> Unit,
) : () -> Unit {
	override fun invoke() {
		if (!ran.element) {
			ran.element = true
			callback.invoke()
		}
	}
}
