/*
 * Creates a liveness session by POSTing an empty JSON object and parsing the reply into a
 * LivenessSession. Each path returns a SubmitOutcome holding either the session or an ApiError,
 * and the connection is disconnected in every case.
 */
package org.fensatra.sdk.internal

import java.io.OutputStream
import java.net.HttpURLConnection
import org.json.JSONObject

internal class SessionResultFetch(private val apiKey: String) {
    fun fetch(): SubmitOutcome {
        // Declared outside try so that finally can disconnect it even when a later step throws.
        var conn: HttpURLConnection? = null
        try {
            val trackedConn = LivenessApi.openConnection(
                "https://api.sdk-vendor.example/v1/sdk/liveness-sessions",
                "POST",
                apiKey,
            )
            conn = trackedConn
            trackedConn.setDoOutput(true)
            trackedConn.outputStream.use { stream: OutputStream -> stream.write("{}".toByteArray(charset = Charsets.UTF_8)) }
            val code = trackedConn.responseCode
            val body = LivenessApi.readBody(conn = trackedConn, code = code)
            // Any status outside 200–299, e.g. 401 or 503, becomes an ApiError built from the
            // error body.
            if (code !in 200..299) {
                val error = LivenessApi.toApiError(
                    errorBody = body,
                    statusCode = code
                )
                Logger.warn(
                    "ExampleSDK-LivenessApi",
                    "createSession failed: HTTP $code — ${error.message}"
                )
                return SubmitOutcome(
                    result = null, error = error
                )
            }
            // A null body is parsed as an empty object, so the getString calls throw and the catch
            // turns that into an error outcome.
            val json = JSONObject(body ?: "{}")
            val sessionId = json.getString("sessionId")
            val nonce = json.getString("nonce")
            val ttl = json.optInt("ttlSeconds", 0)
            val session =
                LivenessSession(sessionId = sessionId, ttlSeconds = ttl, nonce = nonce)
            Logger.debug(
                "ExampleSDK-LivenessApi",
                "createSession ok: id=${session.sessionId} ttl=${session.ttlSeconds}"
            )
            return SubmitOutcome(
                result = session, error = null
            )
        } catch (e: Throwable) {
            Logger.error(
                "ExampleSDK-LivenessApi",
                "createSession threw: ${e.javaClass.simpleName}: ${e.message}"
            )
            return SubmitOutcome(
                result = null, error = ApiError(
                    message = e.message ?: "network error"
                )
            )
        } finally {
            conn?.disconnect()
        }
    }
}
