/*
 * Sends one blocking POST to the session's verify URL with palmModel, nonce and the integrity
 * fields that SessionApi adds, then turns the reply into an ApiResult. Some failures come back as
 * an ApiResult carrying an ApiError instead of being thrown: an exception while connecting,
 * writing or reading, a non-200 status, and a verified reply without a signedToken. Once the
 * connection is opened, it is disconnected on every path.
 */
package org.fensatra.sdk.internal

import java.net.HttpURLConnection
import org.json.JSONObject

/**
 * POST /sdk/sessions/{sessionId}/verify.
 * Submits scan results for server-side verification. Returns signed token on success.
 */
internal class VerifyRequest(
    private val sessionId: String,
    private val apiKey: String,
    private val palmModel: String,
    private val nonce: String
) {

    fun execute(): ApiResult<VerifyResponse> {
        val url = VerySDKRuntime.getBaseUrl() + "/sessions/$sessionId/verify"

        // The connection is opened outside the try/finally below, so a failed open leaves nothing
        // to disconnect.
        val conn: HttpURLConnection = try {
            SessionApi.openConnection(url, "POST", apiKey)
        } catch (e: Exception) {
            Logger.logError("VendorSDK-Api", "verify failed", e)
            return SessionApi.toApiError(e)
        }

        return try {
            // This inner try/finally disconnects before the outer catch turns any exception, such
            // as malformed JSON, into an error result.
            try {
                conn.doOutput = true
                val body = JSONObject().apply {
                    put("palmModel", palmModel)
                    put("nonce", nonce)
                }
                SessionApi.addIntegrityFields(body)
                SessionApi.logPostRequest(url, body)
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

                val code = conn.responseCode
                // Any other status, even another 2xx, counts as a failure, and the success body is
                // never read.
                if (code != HttpURLConnection.HTTP_OK) {
                    val errBody = SessionApi.readErrorBody(conn)
                    SessionApi.logResponse("POST", url, code, errBody)
                    // When parseErrorResponse yields null, a generic error is used, with the HTTP
                    // status only in its message.
                    val apiError = SessionApi.parseErrorResponse(errBody, conn)
                        ?: ApiError(0, "Verification failed ($code)")
                    return ApiResult(null, apiError)
                }

                val responseBody = conn.inputStream.bufferedReader().use { it.readText() }
                SessionApi.logResponse("POST", url, code, responseBody)
                val json = JSONObject(responseBody)
                val verified = json.optBoolean("verified", false)
                val signedToken = if (json.has("signedToken")) json.getString("signedToken") else null
                // A verified reply needs a non-empty signedToken, but an unverified one may have
                // none, so {"verified":false} yields VerifyResponse(false, null, 0, "").
                if (verified && (signedToken == null || signedToken.isEmpty())) {
                    Logger.logErrorMessage("VendorSDK-Api", "verify 200 missing signedToken")
                    return ApiResult(
                        null,
                        ApiError(0, "Malformed verify response", httpStatus = HttpURLConnection.HTTP_OK)
                    )
                }
                ApiResult(
                    VerifyResponse(
                        verified = verified,
                        signedToken = signedToken,
                        attemptsRemaining = json.optInt("attemptsRemaining", 0),
                        userStatus = json.optString("userStatus", "")
                    )
                )
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Logger.logError("VendorSDK-Api", "verify failed", e)
            SessionApi.toApiError(e)
        }
    }
}
