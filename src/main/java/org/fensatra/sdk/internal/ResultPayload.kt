/*
 * A result's outcome, mode, duration and failure reason, with default platform and version.
 */
package org.fensatra.sdk.internal

internal data class ResultPayload(
    val passed: Boolean,
    val mode: String,
    val platform: String = "android",
    val sdkVersion: String = "1.0.58",
    val durationMs: Long,
    val failureReason: String
)
