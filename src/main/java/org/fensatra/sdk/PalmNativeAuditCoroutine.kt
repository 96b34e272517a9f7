/*
 * Suspending step that passes its stored string to PalmNative.loader.load.
 */
package org.fensatra.sdk

internal class PalmNativeAuditCoroutine(private val value: String) {
	suspend fun run() {
		PalmNative.loader.load(value)
	}
}
