/*
 * Bundles an error category's icon asset with keyed title, body and call-to-action text plus
 * fallbacks.
 */
package app.error

data class ErrorPresentation(
    val category: ErrorReason,
    val iconAsset: String,
    val titleKey: String,
    val defaultTitle: String,
    val bodyKey: String,
    val defaultBody: String,
    val ctaKey: String,
    val defaultCTA: String,
)
