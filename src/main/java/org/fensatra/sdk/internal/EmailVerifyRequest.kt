/*
 * Posts an email and a code as JSON to the session's email/verify endpoint and turns the reply
 * into an ApiResult. A non-200 reply becomes an ApiError parsed from the error body, or a generic
 * message carrying the status. A 200 reply is read into EmailVerifyResponse, with absent fields
 * defaulting to false or empty. Any exception, including a JSON parse failure on the reply, is
 * logged and converted by SessionApi.toApiError.
 */
package org.fensatra.sdk.internal

import org.json.JSONObject

internal class EmailVerifyRequest(
    private val sessionId: String,
    private val sdkKey: String,
    private val email: String,
    private val code: String
) {
    suspend fun run(): ApiResult<EmailVerifyResponse> {
        val requestUrl = VerySDKRuntime.getBaseUrl() + "/sessions/$sessionId/email/verify"
        try {
            val conn = SessionApi.openConnection(requestUrl, "POST", sdkKey)
            try {
                conn.doOutput = true
                val body = JSONObject().apply {
                    put("email", email)
                    put("code", code)
                }
                SessionApi.logPostRequest(requestUrl, body)

                // The body must be fully written before responseCode is read, because reading the
                // status sends the request.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

                if (conn.responseCode != 200) {
                    val errorText = SessionApi.readErrorBody(conn)
                    SessionApi.logResponse("POST", requestUrl, conn.responseCode, errorText)
                    val apiErr = SessionApi.parseErrorResponse(errorText, conn) ?: ApiError(
                        message = "Email verification failed (${conn.responseCode})"
                    )
                    return ApiResult(error = apiErr)
                }

                val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                SessionApi.logResponse("POST", requestUrl, 200, responseText)
                val json = JSONObject(responseText)
                val emailVerified = json.optBoolean("emailVerified", false)
                val flow = json.optString("flow", "")
                // A verified reply without a flow is treated as malformed, while an unverified one
                // may omit it. For example, {"emailVerified":false} yields verified=false and
                // flow="".
                if (emailVerified && flow.isEmpty()) {
                    Logger.warn("ExampleSDK-Api", "verifyEmailCode 200 missing flow")
                    return ApiResult(
                        error = ApiError(
                            message = "Malformed verify response",
                            httpStatus = 200
                        )
                    )
                }
                return ApiResult(
                    data = EmailVerifyResponse(
                        verified = emailVerified,
                        flow = flow,
                        userStatus = json.optString("userStatus", ""),
                        accountStatus = json.optString("accountStatus", "")
                    )
                )
            } finally {
                // This runs on every return path, including the error returns inside the try.
                conn.disconnect()
            }
        } catch (e: Exception) {
            Logger.error("ExampleSDK-Api", "verifyEmailCode failed", e)
            return SessionApi.toApiError(e)
        }
    }
}
