/*
 * Posts an email and code for one session to the verify endpoint and turns the reply into an
 * ApiResult carrying either an EmailVerification or an ApiError. execute opens the connection,
 * hands writing and parsing to sendAndParse, and disconnects once the connection is open, before
 * any exception is logged and mapped through ApiClient.errorResult. Non-200 replies become an
 * error parsed from the body, or a generic one naming the status.
 */
package org.fensatra.sdk.internal

import java.net.HttpURLConnection
import org.json.JSONObject

internal class VerifyEmailCodeCall(
    private val sessionId: String,
    private val sdkKey: String,
    private val email: String,
    private val code: String,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun execute(): ApiResult<EmailVerification> {
        val endpoint = "https://api.service.example/v1/sdk" + "/sessions/" + sessionId + "/email/verify"
        val connection: HttpURLConnection
        try {
            // A failure to open is caught on its own because there is no connection yet to
            // disconnect.
            connection = ApiClient.openConnection(endpoint, "POST", sdkKey)
        } catch (e: Exception) {
            SdkLogger.logError("VerySDK-Api", "verifyEmailCode failed", e)
            return ApiClient.errorResult(e)
        }
        return try {
            // The connection is released before any failure is logged and mapped.
            try {
                sendAndParse(connection, endpoint)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            SdkLogger.logError("VerySDK-Api", "verifyEmailCode failed", e)
            ApiClient.errorResult(e)
        }
    }

    private fun sendAndParse(
        connection: HttpURLConnection,
        endpoint: String,
    ): ApiResult<EmailVerification> {
        connection.doOutput = true
        val body = JSONObject()
        body.put("email", email)
        body.put("code", code)
        ApiClient.logRequest(endpoint, body)

        // The body must be written and its stream closed before responseCode is read, since
        // reading the status completes the request.
        connection.outputStream.use {
            it.write(body.toString().toByteArray(Charsets.UTF_8))
        }

        if (connection.responseCode != 200) {
            val errorBody = ApiClient.readErrorBody(connection)
            ApiClient.logResponse("POST", endpoint, connection.responseCode, errorBody)
            val parsed = ApiClient.parseError(errorBody, connection)
            return ApiResult(
                null,
                parsed
                    ?: ApiError(0, "Email verification failed (" + connection.responseCode + ")"),
            )
        }

        val response =
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        ApiClient.logResponse("POST", endpoint, 200, response)
        val json = JSONObject(response)
        // Missing fields fall back to false or an empty string instead of throwing.
        val verified = json.optBoolean("emailVerified", false)
        val flow = json.optString("flow", "")
        // Only a verified reply with no flow is rejected; an unverified reply with an empty flow
        // still returns a result.
        if (verified && flow.isEmpty()) {
            SdkLogger.logWarning("VerySDK-Api", "verifyEmailCode 200 missing flow")
            return ApiResult(null, ApiError(0, "Malformed verify response", httpStatus = 200))
        }
        return ApiResult(
            EmailVerification(
                verified,
                flow,
                json.optString("userStatus", ""),
                json.optString("accountStatus", ""),
            ),
        )
    }
}
