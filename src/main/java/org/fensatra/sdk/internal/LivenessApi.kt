package org.fensatra.sdk.internal

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Liveness session coroutine API client.
 *
 * All network calls are coroutine-based and run on the IO dispatcher.
 */
object LivenessApi {

    private val apiScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Configure common HttpURLConnection attributes used across endpoints. */
    private fun openConnection(
        url: String,
        method: String,
        apiKey: String,
    ): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Connect and read each give up after 15 s. The resulting timeout exception becomes an
        // error result in submitResult.
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-VeryAI-SDK-Key", apiKey)
        return connection
    }

    /** Read the response body as UTF-8; null when there is no stream or reading fails. */
    private fun readBody(connection: HttpURLConnection, code: Int): String? {
        return try {
            // HttpURLConnection throws from inputStream on error codes, so non-2xx bodies are read
            // from errorStream, which may be null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            if (stream == null) return null
            stream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        } catch (e: Throwable) {
            null
        }
    }

    /** Map an HTTP error response to its error envelope. */
    private fun toApiError(bodyText: String?, httpStatus: Int): ApiError {
        return parseApiError(bodyText, httpStatus)
    }

    /**
     * Reads `code` and `message` from a JSON error body. A blank body gives
     * "HTTP <status>"; a body that is not JSON gives its first 200 characters.
     */
    private fun parseApiError(bodyText: String?, httpStatus: Int): ApiError {
        if (bodyText.isNullOrBlank()) {
            return ApiError(0, "HTTP $httpStatus", httpStatus)
        }
        return try {
            val json = JSONObject(bodyText)
            // Missing fields fall back: {"message":"bad"} with status 400 gives code 0, message
            // "bad", status 400.
            val code = json.optInt("code", 0)
            val message = json.optString("message", "HTTP $httpStatus")
            ApiError(code, message, httpStatus)
        } catch (e: Throwable) {
            // Non-JSON bodies, such as an HTML error page, are kept as their first 200 characters.
            ApiError(0, bodyText.take(200), httpStatus)
        }
    }

    /** Fetches the session status on the IO dispatcher. */
    suspend fun fetchSessionStatus(sessionId: String): OperationResult<SessionStatusResponse> = withContext(Dispatchers.IO, CreateSessionTask(sessionId))

    /** Fetches the session result on the IO dispatcher. */
    suspend fun fetchSessionResult(sessionId: String): OperationResult<LivenessResultResponse> = withContext(Dispatchers.IO, FetchLivenessConfigJob(sessionId))

    /**
     * POST /v1/sdk/liveness-sessions/:id/result. Failures are logged and
     * returned as an error result, never thrown.
     */
    suspend fun submitResult(
        sessionId: String,
        apiKey: String,
        nonce: String,
        result: ResultPayload,
    ): OperationResult<Unit> = withContext(Dispatchers.IO) {
        val url = "https://api.liveness.example/v1/sdk/liveness-sessions/$sessionId/result"
        val body = JSONObject().apply {
            put("nonce", nonce)
            put("passed", result.passed)
            put("mode", result.mode)
            put("platform", result.platform)
            put("sdkVersion", result.sdkVersion)
            put("durationMs", result.durationMs)
            put("failureReason", result.failureReason)
        }

        var conn: HttpURLConnection? = null
        try {
            val connection = openConnection(url, "POST", apiKey)
            // Output must be enabled before outputStream is opened for the POST body.
            connection.doOutput = true
            connection.outputStream.use { stream -> stream.write(body.toString().toByteArray(Charsets.UTF_8)) }
            conn = connection
            // The body is fully written and closed before this point. Reading responseCode waits
            // for the reply.
            val code = connection.responseCode
            val text = readBody(connection, code)
            // Every status outside 200..299 is an error result and is logged as a warning.
            val outcome: OperationResult<Unit> = if (code !in 200..299) {
                val err = toApiError(text, code)
                Logger.warn(
                    "ExampleSDK-LivenessApi",
                    "submitResult failed: HTTP $code — ${err.message}",
                )
                OperationResult(null, err)
            } else {
                Logger.debug(
                    "ExampleSDK-LivenessApi",
                    "submitResult ok: session=$sessionId passed=${result.passed}",
                )
                OperationResult(Unit)
            }
            // Disconnects only after the body is read, on both the success and HTTP-error paths.
            connection.disconnect()
            outcome
        } catch (e: Throwable) {
            Logger.error(
                "ExampleSDK-LivenessApi",
                "submitResult threw: ${e.javaClass.simpleName}: ${e.message}",
            )
            conn?.disconnect()
            // Nothing is thrown to the caller. An exception without a message is reported as
            // "network error".
            OperationResult(null, ApiError(message = e.message ?: "network error"))
        }
    }
}
