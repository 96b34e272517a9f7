/*
 * Holds one NV21 frame buffer with its width, height and rotation.
 */
package org.fensatra.sdk

data class FrameData(
    val nv21: ByteArray,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int
)
