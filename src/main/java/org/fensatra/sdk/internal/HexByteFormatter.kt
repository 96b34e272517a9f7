/*
 * Formats a number's low byte as two lowercase hex digits, e.g. 300 becomes "2c".
 */
package org.fensatra.sdk.internal

internal object HexByteFormatter : (Number) -> String {
    fun format(b: Number): String =
        "%02x".format(b.toByte())

    override fun invoke(value: Number): String {
        return format(value)
    }
}
