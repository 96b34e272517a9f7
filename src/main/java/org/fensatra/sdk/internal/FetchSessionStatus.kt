/*
 * Performs a blocking GET of a session's status and turns the JSON body into a result that holds
 * either the parsed status or an error. The connection is opened through SessionApi and closed in
 * the finally block on every path, including early error returns and exceptions.
 */
package org.fensatra.sdk.internal

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import org.json.JSONObject

internal fun fetchSessionStatus(
    sessionId: String, sdkKey: String
): ApiResult<SessionStatusResponse> {
    val url = "${VerySDKRuntime.getBaseUrl()}/sessions/$sessionId/status"
    var connection: HttpURLConnection? = null

    return try {
        SessionApi.logGetRequest(url)
        connection = SessionApi.openConnection(url, "GET", sdkKey)

        // Any code other than 200 is an error; for example, a 404 with an unparseable body yields
        // code 0 and "Status check failed (404)".
        if (connection.responseCode != 200) {
            val body = SessionApi.readErrorBody(connection)
            SessionApi.logResponse("GET", url, connection.responseCode, body)
            val error = SessionApi.parseErrorResponse(body, connection)
                ?: ApiError(0, "Status check failed (${connection.responseCode})")
            return ApiResult(error = error)
        }

        val body = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
        SessionApi.logResponse("GET", url, 200, body)

        val json = JSONObject(body)
        // A missing sessionStatus becomes an empty string, while an absent userStatus or
        // externalUserId becomes null.
        ApiResult(data = SessionStatusResponse(
            sessionStatus = json.optString("sessionStatus", ""),
            userStatus = if (json.has("userStatus")) json.getString("userStatus") else null,
            externalUserId = if (json.has("externalUserId")) json.getString("externalUserId") else null
        ))
    } catch (e: Exception) {
        Logger.error("SampleSDK-Api", "getSessionStatus failed", e)
        SessionApi.toApiError(e)
    } finally {
        connection?.disconnect()
    }
}
