/*
 * Selects the scan mode; check sends nativeValue (GESTURE 1, TOUCH 4) as an Intent extra.
 */
package org.fensatra.liveness

/**
 * Liveness detection mode.
 */
enum class VeryLivenessMode(internal val nativeValue: Int) {
    GESTURE(1),
    TOUCH(4),
}
