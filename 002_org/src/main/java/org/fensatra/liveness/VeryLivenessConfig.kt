/*
 * Holds the liveness scan settings and checks them when built: a blank sdkKey, or a themeMode
 * other than light or dark, throws IllegalArgumentException. toVeryConfig carries the shared
 * fields into VeryConfig, while VeryAILiveness.check sends livenessMode, showError and showSuccess
 * as separate Intent extras.
 */
package org.fensatra.liveness

import org.fensatra.sdk.VeryConfig

/**
 * Liveness-only configuration.
 *
 * @param sdkKey Your `pk_live_...` or `pk_test_...` SDK key. Must not be blank.
 * @param themeMode `"light"` or `"dark"` (default: `"dark"`).
 * @param language BCP-47 language tag (e.g., `"en"`, `"fr"`), or null.
 * @param debugLogging If true, enables debug logging. Default false.
 */
class VeryLivenessConfig @JvmOverloads constructor(
    val sdkKey: String,
    var themeMode: String = "dark",
    var language: String? = null,
    var debugLogging: Boolean = false,
) {
    /**
     * Liveness detection mode used for the scan (default: [VeryLivenessMode.TOUCH]).
     */
    var livenessMode: VeryLivenessMode = VeryLivenessMode.TOUCH
    var showError: Boolean = false
    var showSuccess: Boolean = true

    /**
     * Only the constructor values are checked here; themeMode is a var, so a value assigned later
     * skips this check.
     */
    init {
        if (sdkKey.isBlank()) throw IllegalArgumentException("sdkKey is required — issue one at https://sdk-vendor.example/dashboard")
        if (themeMode != "light" && themeMode != "dark") {
            throw IllegalArgumentException("themeMode must be either 'light' or 'dark'")
        }
    }

    /**
     * Converts to the shared internal `VeryConfig`.
     */
    internal fun toVeryConfig(): VeryConfig = VeryConfig(
        sdkKey,
        null,
        language,
        themeMode,
        debugLogging,
    )
}
