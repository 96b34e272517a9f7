/*
 * Pairs a string key with its text as a value type.
 */
package org.fensatra.sdk.internal

data class AdjustmentEntry(
    val key: String,
    val text: String
)
