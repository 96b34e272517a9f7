/*
 * Client for the liveness service's config, session-creation and result endpoints, built on
 * HttpURLConnection. Each request method opens a connection through openConnection and reads the
 * response with readBody, choosing the stream by status code. Non-2xx replies become an ApiError
 * via parseError, thrown exceptions become an ApiError with code 0, and the connection is
 * disconnected in finally. prefetchConfig refreshes a cached sendTelemetry flag in a background
 * scope. createSession supplies the sessionId and nonce that submitResult later needs.
 */
package org.fensatra.sdk

import android.content.Context
import app.error.TelemetryPrefs
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.fensatra.sdk.internal.ApiError
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.VerySDKRuntime

/**
 * Direct HTTP client for the SDK's liveness session endpoints. The SDK
 * key is sent in the `X-VeryAI-SDK-Key` request header.
 *
 * The `suspend` functions run on [Dispatchers.IO]. They do not throw:
 * every error path returns a [Result].
 */
internal object LivenessApi {

    private const val TAG = "LivenessSDK-LivenessApi"

    // ─── URLs ───────────────────────────────────────────────────────────────
    private val baseUrl: String get() = VerySDKRuntime.getBaseUrl()
    /**
     * Applied separately to the connect and the read timeout, so one request can take longer than
     * 15 seconds in total.
     */
    private const val TIMEOUT_MS = 15_000

    /**
     * SupervisorJob keeps one failed prefetch from cancelling the scope for later launches;
     * nothing in this object ever cancels the scope.
     */
    private val prefetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Refreshes the cached `sendTelemetry` value in the background.
     * Does nothing when no value is cached yet or when the cached value
     * is still fresh; otherwise fetches the config and stores the result.
     */
    fun prefetchConfig(context: Context, sdkKey: String) {
        // A blank key returns before any cache lookup or network call.
        if (sdkKey.isBlank()) return
        val appCtx = context.applicationContext
        // A null value means nothing is cached for this key, so this method only refreshes an
        // existing value and never writes the first one.
        if (TelemetryPrefs.getSendTelemetry(appCtx, sdkKey) == null) {
            Logger.logDebug(TAG, "prefetchConfig: no cache, deferring to inline fetch in createLivenessSession")
            return
        }
        if (TelemetryPrefs.isTelemetryFresh(appCtx, sdkKey)) {
            Logger.logDebug(TAG, "prefetchConfig: cache fresh, skipping /config request")
            return
        }
        // Fire-and-forget: getConfig reports failure through Result rather than throwing, so a
        // failed fetch only leaves the stale cached value in place.
        prefetchScope.launch {
            getConfig(sdkKey).data?.let { cfg ->
                TelemetryPrefs.setSendTelemetry(appCtx, sdkKey, cfg.sendTelemetry)
                Logger.logDebug(TAG, "prefetchConfig: cached sendTelemetry=${cfg.sendTelemetry}")
            } ?: Logger.logDebug(TAG, "prefetchConfig: fetch failed, cache unchanged (effective default = true)")
        }
    }

    // ── Models ─────────────────────────────────────────────────────────────────────────────────────

    data class LivenessSession(
        val sessionId: String,
        val nonce: String,
        val ttlSeconds: Int,
    )

    /**
     * Each field maps one-to-one onto a key of the JSON body that submitResult sends.
     */
    data class ResultPayload(
        val passed: Boolean,
        val mode: String,
        val platform: String,
        val sdkVersion: String,
        val durationMs: Long,
        val failureReason: String,
    )

    data class Result<T>(
        val data: T?,
        val error: ApiError? = null,
    ) {
        /**
         * Success depends only on data being non-null; submitResult returns Result(Unit) on
         * success, which counts as success.
         */
        val isSuccess: Boolean get() = data != null
    }

    // ── API methods ─────────────────────────────────────────────────────────────────────────────────

    /**
     * Liveness config returned by the `/config` endpoint, including the
     * `sendTelemetry` toggle (defaults to true when absent).
     */
    data class LivenessConfig(val sendTelemetry: Boolean)

    suspend fun getConfig(sdkKey: String): Result<LivenessConfig> = withContext(Dispatchers.IO) {
        val urlStr = "$baseUrl/liveness-sessions/config"
        var conn: HttpURLConnection? = null
        try {
            conn = openConnection(urlStr, "GET", sdkKey)
            val code = conn.responseCode
            val body = readBody(conn, code)

            // Any status outside 200..299, such as 404 or 500, is turned into an ApiError built
            // from the error body.
            if (code !in 200..299) {
                val err = parseError(body, code)
                Logger.logWarning(TAG, "getConfig failed: HTTP $code — ${err.message}")
                return@withContext Result(null, err)
            }

            // A 2xx reply with an empty or unreadable body becomes "{}", so sendTelemetry falls
            // back to true; a body that is not JSON throws and ends in the catch below.
            val json = JSONObject(body ?: "{}")
            val cfg = LivenessConfig(sendTelemetry = json.optBoolean("sendTelemetry", true))
            Logger.logDebug(TAG, "getConfig ok: sendTelemetry=${cfg.sendTelemetry}")
            return@withContext Result(cfg)
        } catch (t: Throwable) {
            Logger.logError(TAG, "getConfig threw: ${t.javaClass.simpleName}: ${t.message}")
            return@withContext Result(null, ApiError(code = 0, message = t.message ?: "network error"))
        } finally {
            // Runs on every return path; conn stays null if openConnection itself threw.
            conn?.disconnect()
        }
    }

    /**
     * Creates a liveness session for the supplied [sdkKey].
     * The key is sent in the request header.
     */
    suspend fun createSession(sdkKey: String): Result<LivenessSession> = withContext(Dispatchers.IO) {
        val urlStr = "$baseUrl/liveness-sessions"

        var conn: HttpURLConnection? = null
        try {
            conn = openConnection(urlStr, "POST", sdkKey)
            // doOutput must be true before outputStream is requested, or the write fails.
            conn.doOutput = true

            // Write empty JSON body
            conn.outputStream.use { it.write("{}".toByteArray()) }

            // Reading responseCode after the body is written completes the request and gets the
            // status.
            val code = conn.responseCode
            val body = readBody(conn, code)

            if (code !in 200..299) {
                val err = parseError(body, code)
                Logger.logWarning(TAG, "createSession failed: HTTP $code — ${err.message}")
                return@withContext Result(null, err)
            }

            // getString throws when sessionId or nonce is missing, and the catch reports that as
            // code 0; ttlSeconds alone may be absent and then defaults to 0.
            val json = JSONObject(body ?: "{}")
            val session = LivenessSession(
                sessionId = json.getString("sessionId"),
                nonce = json.getString("nonce"),
                ttlSeconds = json.optInt("ttlSeconds", 0)
            )
            Logger.logDebug(TAG, "createSession ok: id=${session.sessionId} ttl=${session.ttlSeconds}")
            return@withContext Result(session)
        } catch (t: Throwable) {
            Logger.logError(TAG, "createSession threw: ${t.javaClass.simpleName}: ${t.message}")
            return@withContext Result(null, ApiError(code = 0, message = t.message ?: "network error"))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Reports the result of a completed liveness session.
     */
    suspend fun submitResult(
        sessionId: String,
        sdkKey: String,
        nonce: String,
        payload: ResultPayload,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // sessionId is placed into the path exactly as given.
        val urlStr = "$baseUrl/liveness-sessions/$sessionId/result"

        // The nonce issued by createSession is sent together with every ResultPayload field.
        val requestBody = JSONObject().apply {
            put("nonce", nonce)
            put("passed", payload.passed)
            put("mode", payload.mode)
            put("platform", payload.platform)
            put("sdkVersion", payload.sdkVersion)
            put("durationMs", payload.durationMs)
            put("failureReason", payload.failureReason)
        }

        var conn: HttpURLConnection? = null
        try {

            conn = openConnection(urlStr, "POST", sdkKey)
            conn.doOutput = true

            // Kotlin's toByteArray encodes the JSON text as UTF-8.
            conn.outputStream.use { it.write(requestBody.toString().toByteArray()) }

            val code = conn.responseCode
            val body = readBody(conn, code)

            // On a 2xx status the response body is read but not parsed.
            if (code !in 200..299) {
                val err = parseError(body, code)
                Logger.logWarning(TAG, "submitResult failed: HTTP $code — ${err.message}")
                return@withContext Result(null, err)
            }
            Logger.logDebug(TAG, "submitResult ok: session=$sessionId passed=${payload.passed}")
            return@withContext Result(Unit)
        } catch (t: Throwable) {
            Logger.logError(TAG, "submitResult threw: ${t.javaClass.simpleName}: ${t.message}")
            return@withContext Result(null, ApiError(code = 0, message = t.message ?: "network error"))
        } finally {
            conn?.disconnect()
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────────────────────

    /**
     * Open an [HttpURLConnection] with JSON `Content-Type` /
     * `Accept` headers, the SDK key header and connect/read timeouts.
     */
    internal fun openConnection(urlStr: String, method: String, sdkKey: String): HttpURLConnection {
        // URL throws for a malformed base URL; each caller catches this and returns it as an error
        // Result.
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-VeryAI-SDK-Key", sdkKey)
        return conn
    }

    /** Reads either inputStream (2xx) or errorStream (otherwise) as a UTF-8 string. */
    internal fun readBody(conn: HttpURLConnection, code: Int): String? = try {
        // errorStream can be null when the server sent no error body, and the result is then null.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        stream?.bufferedReader()?.use { it.readText() }
    } catch (_: Throwable) {
        null
    }

    internal fun parseError(body: String?, httpStatus: Int): ApiError {
        // For example, a 503 with an empty body gives code 0 and message "HTTP 503".
        if (body.isNullOrBlank()) return ApiError(code = 0, message = "HTTP $httpStatus", httpStatus = httpStatus)
        return try {
            val json = JSONObject(body)
            // A JSON error body without these keys still produces code 0 and the "HTTP <status>"
            // message.
            ApiError(
                code = json.optInt("code", 0),
                message = json.optString("message", "HTTP $httpStatus"),
                httpStatus = httpStatus,
            )
        } catch (_: Throwable) {
            // Non-JSON body (e.g. HTML error page from a proxy)
            ApiError(code = 0, message = body.take(200), httpStatus = httpStatus)
        }
    }
}
