/*
 * Posts a session's palm captures and nonce to the enroll endpoint and turns the reply into an
 * ApiResult. enroll opens the connection through SessionApi, writes a JSON body with integrity
 * fields, then reads either the success body or the error body. An exception at open or during the
 * exchange becomes an error result via SessionApi.toApiError, and an opened connection is
 * disconnected in finally.
 */
package org.fensatra.sdk.internal

import org.json.JSONArray
import org.json.JSONObject

internal class SessionEnrollRequest(
    private val sessionId: String,
    private val sdkKey: String,
    private val palms: List<JSONObject>,
    private val nonce: String
) {
    suspend fun enroll(): ApiResult<EnrollResponse> {
        val urlStr = "${VerySDKRuntime.getBaseUrl()}/sessions/$sessionId/enroll"
        // A failure to open returns early, before the try whose finally disconnects.
        val con = try {
            SessionApi.openConnection(urlStr, "POST", sdkKey)
        } catch (e: Exception) {
            Logger.e("VendorSDK-Api", "enroll failed", e)
            return SessionApi.toApiError(e)
        }
        try {
            con.doOutput = true
            val body = JSONObject().apply {
                put("palms", JSONArray(palms))
                put("nonce", nonce)
            }
            // Called before logging and writing so that anything it adds to body is logged and
            // sent.
            SessionApi.addIntegrityFields(body)
            SessionApi.logPostRequest(urlStr, body)
            con.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = con.responseCode
            if (code == 200) {
                val responseBody = con.inputStream.bufferedReader().use { it.readText() }
                SessionApi.logResponse("POST", urlStr, code, responseBody)
                val json = JSONObject(responseBody)
                val externalUserId = json.optString("externalUserId", "")
                // A 200 without externalUserId becomes an error with httpStatus 200 and code 0.
                if (externalUserId.isEmpty()) {
                    Logger.w("VendorSDK-Api", "enroll 200 missing externalUserId")
                    return ApiResult(
                        error = ApiError(
                            httpStatus = 200,
                            message = "Malformed enroll response",
                            code = 0
                        )
                    )
                }
                // signedToken and userStatus default to empty strings when absent; only
                // externalUserId is required.
                val signedToken = json.optString("signedToken", "")
                val userStatus = json.optString("userStatus", "")
                return ApiResult(EnrollResponse(externalUserId, signedToken, userStatus))
            }
            val errBody = SessionApi.readErrorBody(con)
            SessionApi.logResponse("POST", urlStr, code, errBody)
            // If parseErrorResponse returns null, status 404 yields code 0 and message "Enrollment
            // failed (404)".
            val apiError = SessionApi.parseErrorResponse(errBody, con)
                ?: ApiError(code = 0, message = "Enrollment failed ($code)")
            return ApiResult(error = apiError)
        } catch (e: Exception) {
            Logger.e("VendorSDK-Api", "enroll failed", e)
            return SessionApi.toApiError(e)
        } finally {
            con.disconnect()
        }
    }
}
