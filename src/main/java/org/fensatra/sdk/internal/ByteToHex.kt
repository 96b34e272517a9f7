package org.fensatra.sdk.internal

/** Formats a [Number] as a byte in two-digit lowercase hex. */
internal object ByteToHex : (Number) -> String {
    override fun invoke(byte: Number): String {
        // Keeps only the low 8 bits: 300 gives "2c" and -1 gives "ff".
        return "%02x".format(byte.toByte())
    }
}
