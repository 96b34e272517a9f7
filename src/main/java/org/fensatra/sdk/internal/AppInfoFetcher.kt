/*
 * Fetches the app's display name and optional logo URL with one authenticated GET, and wraps the
 * outcome in an ApiResult. A 200 response yields an AppInfoResponse, while other HTTP codes and
 * thrown exceptions become errors. The connection is closed on every path.
 */
package org.fensatra.sdk.internal

import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Fetches app display info (appName + optional logo URL). */
internal class AppInfoFetcher(private val sdkKey: String) : suspend CoroutineScope.() -> ApiResult<AppInfoResponse> {

    override suspend fun invoke(scope: CoroutineScope): ApiResult<AppInfoResponse> {
        val url = "https://api.vendor.example/v1/sdk" + "/app-info"
        // Nullable and declared outside the try so that the finally block can still disconnect
        // when openConnection itself throws.
        var conn: HttpURLConnection? = null
        return try {
            ApiClient.logGetRequest(url)
            conn = ApiClient.openConnection(url, "GET", sdkKey)
            val code = conn.responseCode
            if (code == 200) {
                val responseBody = conn.inputStream.bufferedReader().use { it.readText() }
                ApiClient.logResponse("GET", url, 200, responseBody)
                val json = JSONObject(responseBody)
                // A missing appName becomes an empty string instead of failing the request; it is
                // only logged.
                val name = json.optString("appName", "")
                if (name.isEmpty()) Logger.warn("VerySDK-Api", "getAppInfo: appName is missing or empty in response")
                ApiResult(
                    AppInfoResponse(
                        appName = name,
                        appLogoUrl = if (json.has("appLogoUrl") && !json.isNull("appLogoUrl")) json.getString("appLogoUrl") else null,
                    )
                )
            } else {
                val errorBody = ApiClient.readErrorBody(conn)
                ApiClient.logResponse("GET", url, code, errorBody)
                // When the error body cannot be parsed into an error, this falls back to code 0
                // with the HTTP status in the message, for example "Request failed (404)".
                ApiResult(null, ApiClient.parseErrorResponse(errorBody, conn)
                    ?: ApiError(0, "Request failed ($code)"))
            }
        } catch (e: Exception) {
            Logger.error("VerySDK-Api", "getAppInfo failed", e)
            ApiClient.toApiError(e)
        } finally {
            conn?.disconnect()
        }
    }
}
