package org.fensatra.sdk.internal

/**
 * Map function: byte → two lowercase hex digits.
 */
internal object ByteHexFormatter : (Byte) -> String {
    override fun invoke(value: Byte): String {
        // Negative bytes print unsigned: -1 gives "ff", 10 gives "0a".
        return "%02x".format(value)
    }
}
