/*
 * Finds the ErrorCode whose code equals the raw string, or null.
 */
package org.fensatra.sdk.internal

internal object ErrorCodeMapper {
    fun fromRawCode(rawCode: String): ErrorCode? =
        ErrorCode.values().find { it.code == rawCode }
}
