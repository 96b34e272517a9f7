/*
 * Renders a number, truncated to a byte, as two lowercase hex digits; 255 gives ff.
 */
package org.fensatra.sdk.internal

internal object ByteHexFormatter : (Number) -> String {
    override fun invoke(value: Number): String {
        return "%02x".format(value.toByte())
    }
}
