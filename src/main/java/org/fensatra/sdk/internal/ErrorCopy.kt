/*
 * Groups title and message keys, each with its default text.
 */
package org.fensatra.sdk.internal

internal data class ErrorCopy(
    val titleKey: String,
    val titleDefault: String,
    val messageKey: String,
    val messageDefault: String
)
