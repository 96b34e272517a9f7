package org.fensatra.sdk.internal

/**
 * Title and body of a success message: string resource keys with their default texts.
 */
internal data class SuccessCopy(
    val titleKey: String,
    val titleDefault: String,
    val bodyKey: String,
    val bodyDefault: String,
)
