package org.fensatra.sdk.internal

/**
 * Presentation data for an error: its category, the icon, and keys with
 * default texts for title, body and CTA.
 */
internal data class ErrorPresentation(
    val category: FailureReason,
    val iconAsset: String,
    val titleKey: String,
    val defaultTitle: String,
    val bodyKey: String,
    val defaultBody: String,
    val ctaKey: String,
    val defaultCTA: String
)
