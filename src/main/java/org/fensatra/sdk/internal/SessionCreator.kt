/*
 * Sends one POST to the sessions endpoint with the platform, optional user and client reference
 * ids and integrity fields, and turns the reply into an ApiResult. Only a 201 carrying both
 * sessionId and nonce gives a CreateSessionResponse; every other status, malformed body or
 * exception becomes an ApiError, and an opened connection is always disconnected.
 */
package org.fensatra.sdk.internal

import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * POST /v1/sdk/sessions — creates a scan session.
 */
internal class SessionCreator(
    private val sdkKey: String,
    private val userId: String?,
    private val clientReferenceId: String?
) : suspend (CoroutineScope) -> ApiResult<CreateSessionResponse> {

    override suspend fun invoke(scope: CoroutineScope): ApiResult<CreateSessionResponse> {
        val urlStr = "${VerySDKRuntime.getBaseUrl()}/sessions"
        
        // Opening failures return here, before the try/finally, since there is no connection to
        // disconnect.
        val conn = try {
            SessionApi.openConnection(urlStr, "POST", sdkKey)
        } catch (e: Exception) {
            Logger.log("VendorSDK-Api", "createSession failed", e)
            return SessionApi.toApiError(e)
        }
        return try {
            // The inner finally disconnects on every path, including the early return for non-201
            // codes and a JSON parse failure, before the outer catch maps the exception.
            try {
                conn.apply {
                    // doOutput must be set before outputStream is requested, so the body can be
                    // written.
                    doOutput = true
                    val body = JSONObject().apply {
                        put("sdkPlatform", "android")
                        put("sdkVersion", "1.0.58")
                        // Null and empty ids are both left out of the body.
                        if (!userId.isNullOrEmpty()) {
                            put("externalUserId", userId)
                        }
                        if (!clientReferenceId.isNullOrEmpty()) {
                            put("clientReferenceId", clientReferenceId)
                        }
                        SessionApi.addIntegrityFields(this)
                    }
                    SessionApi.logPostRequest(urlStr, body)
                    outputStream.use { stream -> stream.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                // Reading responseCode completes the request; a 200 is treated like any other
                // non-201 code.
                val code = conn.responseCode
                
                if (code != 201) {
                    val errBody = SessionApi.readErrorBody(conn)
                    SessionApi.logResponse("POST", urlStr, conn.responseCode, errBody)
                    // Without a parsable error body, the fallback carries code 0 and the status in
                    // its message, e.g. "Session creation failed (500)".
                    val apiErr = SessionApi.parseErrorResponse(errBody, conn)
                        ?: ApiError(0, "Session creation failed (" + conn.responseCode + ")")
                    return ApiResult(null, apiErr)
                }
                
                val responseBody = InputStreamReader(conn.inputStream, Charsets.UTF_8).buffered(DEFAULT_BUFFER_SIZE).use { reader -> reader.readText() }
                SessionApi.logResponse("POST", urlStr, 201, responseBody)
                val resJson = JSONObject(responseBody)
                
                val sessionId = resJson.optString("sessionId", "")
                val nonce = resJson.optString("nonce", "")
                val flow = resJson.optString("flow", "")
                // Only sessionId and nonce are required; the other fields default to empty strings
                // or false.
                if (sessionId.isNotEmpty() && nonce.isNotEmpty()) {
                    ApiResult(CreateSessionResponse(
                        sessionId = sessionId,
                        sessionToken = resJson.optString("sessionToken", ""),
                        nonce = nonce,
                        nonceExpiresAt = resJson.optString("nonceExpiresAt", ""),
                        userStatus = resJson.optString("userStatus", ""),
                        flow = flow,
                        accountStatus = resJson.optString("accountStatus", ""),
                        skipEmail = resJson.optBoolean("skipEmail", false)
                    ), null)
                } else {
                    Logger.warn("VendorSDK-Api", "createSession 201 missing required fields (sessionId/nonce)")
                    ApiResult(null, ApiError(0, "Malformed session response", httpStatus = 201))
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Logger.log("VendorSDK-Api", "createSession failed", e)
            SessionApi.toApiError(e)
        }
    }
}
