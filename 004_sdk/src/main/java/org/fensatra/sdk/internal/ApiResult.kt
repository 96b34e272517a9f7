package org.fensatra.sdk.internal

internal data class ApiResult(
    val data: Any?,
    val error: ApiError2? = null,
) {
    /**
     * A null data value gives false even when no error is set.
     */
    val hasData: Boolean
        get() = data != null
}
