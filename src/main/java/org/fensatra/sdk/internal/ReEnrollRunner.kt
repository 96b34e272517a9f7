/*
 * Sends a re-enrollment request for a session on the IO dispatcher and returns an ApiResult
 * instead of throwing exceptions. The body holds the palms, the nonce and the integrity fields
 * added by SessionApi. A 200 reply counts as success only if it contains an externalUserId, and
 * the connection is closed on every path.
 */
package org.fensatra.sdk.internal

import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Re-enrolls a user with new palm data.
 *
 * POST /v1/sdk/sessions/{sessionId}/re-enroll
 * Body: {
 *   "palms": [...],
 *   "nonce": "..."
 * }
 */
internal class ReEnrollRunner(
    private val sessionId: String,
    private val sdkKey: String,
    private val palms: List<JSONObject>,
    private val nonce: String
) {
    suspend operator fun invoke(): ApiResult<EnrollResponse> = withContext(Dispatchers.IO) {
        val url = "${VerySDKRuntime.getBaseUrl()}/sessions/$sessionId/re-enroll"
        try {
            val connection = SessionApi.openConnection(url, "POST", sdkKey)
            try {
                // This must be set before outputStream is opened; otherwise HttpURLConnection
                // refuses to write the body.
                connection.doOutput = true
                val json = JSONObject().apply {
                    put("palms", JSONArray(palms))
                    put("nonce", nonce)
                    SessionApi.addIntegrityFields(this)
                }
                SessionApi.logPostRequest(url, json)
                connection.outputStream.use { os ->
                    os.write(json.toString().toByteArray(Charsets.UTF_8))
                }

                // Reading the code sends the request. Any status other than 200, including other
                // 2xx codes, takes the error path.
                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    val errorBody = SessionApi.readErrorBody(connection)
                    SessionApi.logResponse("POST", url, responseCode, errorBody)
                    val parsed = SessionApi.parseErrorResponse(errorBody, connection)
                    // If the error body cannot be parsed, a code-0 error is returned that names
                    // the status in its message, e.g. "Re-enrollment failed (409)".
                    return@withContext ApiResult(error = parsed ?: ApiError(
                        0,
                        message = "Re-enrollment failed ($responseCode)"
                    ))
                }

                val response = connection.inputStream.bufferedReader().use { it.readText() }
                SessionApi.logResponse("POST", url, responseCode, response)
                val jsonResponse = JSONObject(response)
                val externalUserId = jsonResponse.optString("externalUserId", "")
                // A 200 reply without externalUserId is rejected rather than turned into an
                // EnrollResponse with a blank id.
                if (externalUserId.isEmpty()) {
                    Logger.warn("PalmSDK-Api", "reEnroll 200 missing externalUserId")
                    return@withContext ApiResult(error = ApiError(
                        0,
                        message = "Malformed re-enroll response",
                        httpStatus = responseCode
                    ))
                }
                val enrollResponse = EnrollResponse(
                    externalUserId = externalUserId,
                    signedToken = jsonResponse.optString("signedToken", ""),
                    userStatus = jsonResponse.optString("userStatus", "")
                )
                ApiResult(data = enrollResponse)
            } finally {
                // This also runs on the early returns above.
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Network, I/O and JSON parse failures end up here and are mapped into the result by
            // SessionApi.toApiError.
            Logger.error("PalmSDK-Api", "reEnroll failed", e)
            SessionApi.toApiError(e)
        }
    }
}
