/*
 * Performs one authenticated GET for the liveness config and wraps the outcome in an
 * OperationResult: a LivenessConfig on a 2xx status, otherwise an ApiError built from the body or
 * from the thrown exception.
 */
package org.fensatra.sdk.internal

import java.net.HttpURLConnection
import org.json.JSONObject

/**
 * Fetches the liveness session config from `/v1/sdk/liveness-sessions/config`.
 *
 * GET request. The only parsed field is `sendTelemetry` (defaults to true).
 * Returns a failed result on non-2xx responses or thrown errors.
 */
internal class FetchLivenessConfigJob(private val sdkKey: String) {
    suspend fun run(): OperationResult<LivenessConfig> {
        // Declared outside the try so the finally block can disconnect it; it stays null if
        // opening throws, hence the safe call there.
        var conn: HttpURLConnection? = null
        return try {
            conn = LivenessApi.openConnection("https://api.sdk-backend.example/v1/sdk/liveness-sessions/config", "GET", sdkKey)
            val code = conn.responseCode
            val text = LivenessApi.readBody(conn, code)
            if (code in 200..299) {
                // A null body on a 2xx status is parsed as an empty object, so sendTelemetry falls
                // back to true.
                val body = JSONObject(text ?: "{}")
                // A missing or non-boolean value yields the default true.
                val cfg = LivenessConfig(sendTelemetry = body.optBoolean("sendTelemetry", true))
                Logger.info("VerySDK-LivenessApi", "getConfig ok: sendTelemetry=${cfg.sendTelemetry}")
                OperationResult(cfg)
            } else {
                val err = LivenessApi.toApiError(text, code)
                Logger.warning("VerySDK-LivenessApi", "getConfig failed: HTTP $code — ${err.message}")
                OperationResult(null, err)
            }
        } catch (t: Throwable) {
            Logger.error("VerySDK-LivenessApi", "getConfig threw: ${t.javaClass.simpleName}: ${t.message}")
            OperationResult(null, ApiError(t.message ?: "network error"))
        } finally {
            conn?.disconnect()
        }
    }
}
