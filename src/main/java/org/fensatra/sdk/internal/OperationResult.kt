/*
 * Pairs an untyped payload with an optional error. toString prints both.
 */
package org.fensatra.sdk.internal

internal data class OperationResult(
    val data: Any?,
    val error: ApiError? = null
) {
    override fun toString(): String = "Result(data=$data, error=$error)"
}
