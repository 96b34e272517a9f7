/*
 * Wraps an optional payload and an optional error. hasData looks only at the payload.
 */
package org.fensatra.sdk.internal

internal data class ApiResult<out T>(
    val data: T? = null,
    val error: ApiError? = null,
) {
    val hasData: Boolean
        get() = data != null
}
