package org.fensatra.sdk.internal

import java.net.URL

/** Fire-and-forget telemetry POST; failures are only logged. */
internal fun postTelemetry(endpoint: URL, body: ByteArray, sdkKey: String) {
    try {
        TelemetryReporter.postJson(endpoint, body, sdkKey)
    } catch (t: Throwable) {
        Logger.info("VerySDK-Telemetry", "telemetry POST failed: ${t.message}")
    }
}
