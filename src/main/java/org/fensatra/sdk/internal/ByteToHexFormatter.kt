package org.fensatra.sdk.internal

/**
 * Formats a byte as two lowercase hex digits.
 */
internal object ByteToHexFormatter : (Any?) -> String {
    override fun invoke(value: Any?): String {
        // Non-Number input throws. Only the low byte is kept, so 300 gives "2c" and -1 gives "ff".
        val byte = (value as Number).toByte()
        return String.format("%02x", byte)
    }
}
