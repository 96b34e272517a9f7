package org.fensatra.sdk.internal

/** Formats a Byte as a zero-padded two-digit lowercase hex string (e.g. 0a, ff). */
internal object ByteHexFormatter : Function1<Byte, CharSequence> {
    /**
     * Byte is signed, but %02x formats it as unsigned: -1 gives ff.
     */
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
