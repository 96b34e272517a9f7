/*
 * Holds an NV21 frame with its size, rotation, display height and row offset.
 */
package org.fensatra.sdk.internal

internal data class NV21FrameData(
    val nv21: ByteArray,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    val displayHeight: Int,
    val rowOffset: Int
) {
    /**
     * Prints every byte of the frame, so output grows with frame size.
     */
    override fun toString(): String =
        "FrameDataNV21(nv21=${nv21.contentToString()}, width=$width, height=$height, " +
            "rotationDegrees=$rotationDegrees, displayHeight=$displayHeight, rowOffset=$rowOffset)"
}
