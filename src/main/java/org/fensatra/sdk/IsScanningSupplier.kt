/*
 * Reads the activity's isScanning flag afresh on every call, so callers see later changes.
 */
package org.fensatra.sdk

internal class IsScanningSupplier(private val activity: ScanActivity) : () -> Boolean {
	override fun invoke(): Boolean {
		return activity.isScanning.get()
	}
}
