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
        
        // If opening the connection fails, nothing needs disconnecting, so the error is returned
        // directly.
        val conn = try {
            SessionApi.openConnection2(urlStr, "POST", sdkKey)
        } catch (e: Exception) {
            Logger.log("VendorSDK-Api", "createSession failed", e)
            return SessionApi.toApiError(e)
        }
        // The inner finally disconnects before the outer catch turns any exception into an API
        // error.
        return try {
            try {
                conn.apply {
                    setDoOutput(true)
                    val body = JSONObject().apply {
                        put("sdkPlatform", "android")
                        put("sdkVersion", "1.0.58")
                        // Empty or null ids are left out of the body, not sent as empty strings.
                        if (!userId.isNullOrEmpty()) {
                            put("externalUserId", userId)
                        }
                        if (!clientReferenceId.isNullOrEmpty()) {
                            put("clientReferenceId", clientReferenceId)
                        }
                        SessionApi.addIntegrityFields(this)
                    }
                    SessionApi.logPostRequest(urlStr, body)
                    // The body is written as UTF-8, and use closes the stream even if the write
                    // throws.
                    outputStream.use { stream -> stream.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.getResponseCode()
                
                // Only 201 counts as success. Any other status, 200 included, goes down the error
                // path.
                if (code != 201) {
                    val errBody2 = SessionApi.readErrorBody(conn)
                    SessionApi.logResponse("POST", urlStr, conn.getResponseCode(), errBody2)
                    var apiErr = SessionApi.parseErrorResponse(errBody2, conn)
                    // If no structured error can be parsed, the code is 0 and the status appears
                    // in the message.
                    val finalErr = apiErr ?: ApiError(0, "Session creation failed (" + conn.getResponseCode() + ")")
                    val result = finalErr
                    return ApiResult(null, result)
                }
                
                val body2 = InputStreamReader(conn.getInputStream(), Charsets.UTF_8).buffered(8192).use { reader -> reader.readText() }
                SessionApi.logResponse("POST", urlStr, 201, body2)
                val resJson = JSONObject(body2)
                
                val sId = resJson.optString("sessionId", "")
                val n = resJson.optString("nonce", "")
                val f = resJson.optString("flow", "")
                // Only sessionId and nonce are required. Other missing fields become empty
                // strings, and skipEmail becomes false.
                if (sId.isNotEmpty() && n.isNotEmpty()) {
                    ApiResult(CreateSessionResponse(
                        sessionId = sId,
                        sessionToken = resJson.optString("sessionToken", ""),
                        nonce = n,
                        nonceExpiresAt = resJson.optString("nonceExpiresAt", ""),
                        userStatus = resJson.optString("userStatus", ""),
                        flow = f,
                        accountStatus = resJson.optString("accountStatus", ""),
                        skipEmail = resJson.optBoolean("skipEmail", false)
                    ), null)
                } else {
                    Logger.warn("VendorSDK-Api", "createSession 201 missing required fields (sessionId/nonce)")
                    // The status of 201 is kept so this case stays separate from transport
                    // failures.
                    val result2 = ApiError(0, "Malformed session response", httpStatus = 201)
                    ApiResult(null, result2)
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
