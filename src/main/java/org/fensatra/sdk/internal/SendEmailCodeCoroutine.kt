/*
 * Posts the email as JSON to the session's send-code endpoint on the IO dispatcher. It returns
 * ApiResult(true) on status 200 to 204, and otherwise an ApiResult carrying an ApiError. A failure
 * to open the connection, or any exception while sending, is logged and converted by
 * SessionApi.toApiError.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun sendEmailCode(
    sessionId: String,
    sdkKey: String,
    email: String
): ApiResult<Boolean> {
    return withContext(Dispatchers.IO) {
        val url = "https://api.sdk-service.example/v1/sdk/sessions/$sessionId/email/send-code"
        val connection = try {
            SessionApi.openConnection(url, "POST", sdkKey)
        } catch (e: Exception) {
            Logger.error("VerySDK-Api", "sendEmailCode failed", e)
            // Returns early, because there is no connection yet to disconnect.
            return@withContext SessionApi.toApiError(e)
        }
        try {
            try {
                connection.doOutput = true
                val body = JSONObject().apply { put("email", email) }
                SessionApi.logPostRequest(url, body)

                connection.outputStream.use { it.write(body.toString().toByteArray()) }

                SessionApi.logResponse("POST", url, connection.responseCode, null)

                // Only 200 through 204 count as success; a 206, for example, takes the error
                // branch.
                if (connection.responseCode in 200..204) {
                    ApiResult(true)
                } else {
                    val errorBody = SessionApi.readErrorBody(connection)
                    // If the server's error body cannot be parsed, the fallback uses code 0 and
                    // puts the HTTP status in the message.
                    val err = SessionApi.parseErrorResponse(errorBody, connection)
                        ?: ApiError(code = 0, message = "Failed to send code (${connection.responseCode})")
                    ApiResult(null, err)
                }
            } finally {
                // Runs on both success and failure, before the outer catch converts any exception.
                connection.disconnect()
            }
        } catch (e: Exception) {
            Logger.error("VerySDK-Api", "sendEmailCode failed", e)
            SessionApi.toApiError(e)
        }
    }
}
