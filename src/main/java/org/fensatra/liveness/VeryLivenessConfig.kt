package org.fensatra.liveness

import org.fensatra.sdk.VeryConfig

/**
 * Configuration for the liveness-only flow.
 *
 * This is a lightweight config that only includes settings relevant to
 * liveness detection.
 *
 * Usage:
 * ```kotlin
 * val config = VeryLivenessConfig(
 *     sdkKey = "YOUR_SDK_KEY",
 *     language = "en-us",
 *     themeMode = "dark",
 * )
 * ```
 */
class VeryLivenessConfig @JvmOverloads constructor(
    /** Your Integrator SDK key (required). */
    val sdkKey: String,

    /** Theme mode: "dark" or "light". Defaults to "dark". */
    var themeMode: String = "dark",

    /** Language code (e.g., "en-us", "zh-cn"). */
    var language: String? = null,

    /** Enable diagnostic logging. Defaults to false. */
    var debugLogging: Boolean = false,
) {

    /**
     * Whether to show an error screen. Defaults to `false`.
     */
    var showError: Boolean = false

    /**
     * Whether to show a success screen after verification completes.
     * Defaults to `true`.
     */
    var showSuccess: Boolean = true

    /**
     * Custom privacy message shown on the liveness screen.
     */
    var privacyMessage: String? = null

    /**
     * Font size for the privacy message text.
     */
    var privacyMessageFontSize: Float = 0f

    /**
     * Text color for the privacy message.
     */
    var privacyMessageColor: Int? = null

    /**
     * Liveness check mode. Defaults to [VeryLivenessMode.TOUCH].
     */
    var livenessMode: VeryLivenessMode = VeryLivenessMode.TOUCH

    /**
     * Scan timeout in seconds. Default is 0.
     */
    var scanTimeoutSeconds: Int = 0

    /**
     * These checks run once, at construction. Assigning themeMode later is not re-validated here.
     */
    init {
        // An empty or whitespace-only key throws IllegalArgumentException.
        require(sdkKey.isNotBlank()) {
            "sdkKey is required — issue one at https://sdk-portal.example/dashboard"
        }
        // The comparison is exact and case-sensitive, so "Dark" or "LIGHT" is rejected.
        require(themeMode == "light" || themeMode == "dark") {
            "themeMode must be either 'light' or 'dark'"
        }
    }

    /**
     * Convert to the internal VeryConfig used by the Activity layer.
     */
    internal fun toVeryConfig(): VeryConfig = VeryConfig(
        sdkKey,
        null,
        language,
        themeMode,
        debugLogging,
    )
}
