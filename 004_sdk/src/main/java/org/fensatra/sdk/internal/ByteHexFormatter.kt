package org.fensatra.sdk.internal

internal object ByteHexFormatter : (Number) -> String {
    override fun invoke(p1: Number): String {
        // Keeps only the low 8 bits. A negative byte formats unsigned. Example: 300 becomes "2c"
        // and 255 becomes "ff".
        val byteVal = p1.toByte()
        return "%02x".format(byteVal)
    }
}
