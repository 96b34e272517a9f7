package org.fensatra.sdk.internal

import org.fensatra.sdk.PalmNative
import org.fensatra.sdk.ScanActivity

/** Loads the native library, then returns the results of the native create calls. */
internal fun palmStats(libDir: String, activity: ScanActivity): Triple<Long, Long, Long> {
    // The library must be loaded before any bridge create call below.
    PalmNative.loadNative(libDir)
    val bridge = ScanActivity.getNativeBridge(activity)
    return Triple(bridge.nativeCreate(), bridge.nativeCreatePalmDetected(), bridge.nativeCreatePalmCaptureStatus())
}
