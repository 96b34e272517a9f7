/*
 * Carries a successful VeryResult as a BaseComponent, printed as Success(result=…).
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.VeryResult

internal data class SuccessResult(
    val result: VeryResult,
) : BaseComponent() {
    override fun toString(): String = "Success(result=$result)"
}
