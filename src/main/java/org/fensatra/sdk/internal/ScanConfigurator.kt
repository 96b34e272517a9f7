/*
 * Sets three native scanner options on the activity's handle. Only the Int from the last setConfig
 * call is returned.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal class ScanConfigurator(private val activity: ScanActivity) {
    fun run(): Int {
        ScanActivity.nativeHandle(activity = activity).setConfig("template_size", "minimal")

        ScanActivity.nativeHandle(activity = activity).setConfig(
            "num_proc_frame",
            "5"
        )

        return ScanActivity.nativeHandle(activity = activity)
            .setConfig("detect_2iter", "true")
    }
}
