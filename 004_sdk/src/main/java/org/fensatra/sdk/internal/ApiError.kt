/*
 * Holds an error's code, message and HTTP status; message-only errors get code 0.
 */
package org.fensatra.sdk.internal

data class ApiError(
    val code: Int,
    val message: String,
    val httpStatus: Int?
) {
    constructor(message: String) : this(0, message, null)
}
