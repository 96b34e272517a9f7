package org.fensatra.sdk.internal

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Liveness API Client
 *
 * Handles HTTP communication with the liveness API.
 */
internal object ApiClient {

    /**
     * With SupervisorJob, one failed launch does not cancel the scope for later refreshes.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Pre-fetch server config in the background.
     *
     * Does nothing without a cached config (the session fetches it inline then)
     * or when the cached config is still fresh.
     */
    fun prefetchConfig(context: Context, sdkKey: String) {
        // A blank key does nothing.
        if (sdkKey.isBlank()) return
        // Uses the application context so background work does not hold on to an Activity.
        val appContext = context.applicationContext

        // No cache yet — the session creation fetches the config inline.
        if (ConfigCache.cached(appContext, sdkKey) == null) {
            Logger.info("VerySDK-LivenessApi", "prefetchConfig: no cache, deferring to inline fetch in createLivenessSession")
            return
        }

        // Fresh cache — nothing to do.
        if (ConfigCache.isFresh(appContext, sdkKey)) {
            Logger.info("VerySDK-LivenessApi", "prefetchConfig: cache fresh, skipping /config request")
            return
        }

        // Cache exists but expired — refresh in background (best effort)
        ioScope.launch {
            // Failures are swallowed because this refresh is best effort.
            runCatching { ConfigPrefetcher.refresh(appContext) }
        }
    }

    /**
     * Loads the scopes for [key] on the IO dispatcher.
     */
    suspend fun fetchAsync(key: String): VeryScopes? = withContext(Dispatchers.IO) {
        ConfigPrefetcher.fetchScopes(key)
    }

    /**
     * Same as [fetchAsync] but surfaces failures to the caller.
     */
    suspend fun fetchAsyncOrThrow(key: String): VeryScopes = withContext(Dispatchers.IO) {
        ConfigPrefetcher.fetchScopesOrThrow(key)
    }

    /**
     * Generic helper for other flows (e.g. session/init) to make SDK requests.
     * Adds X-VeryAI-SDK-Key header for SDK authentication.
     */
    suspend fun sendRequestAsync(
        url: String,
        sdkKey: String,
        body: String,
        onResult: RequestCallback,
    ) = withContext(Dispatchers.IO) {
        // Only an IOException reaches onNetworkError; other exceptions propagate to the caller.
        // Non-2xx responses still go to onResult.
        try {
            val conn = openConnection(url, "POST", sdkKey)
            conn.doOutput = true

            conn.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            // Reading responseCode blocks until the status arrives.
            val code = conn.responseCode
            val responseBody = readResponseBody(conn, code)
            onResult.onResult(code, responseBody)
        } catch (ioe: IOException) {
            onResult.onNetworkError(ioe.message)
        }
    }


    private fun openConnection(endpoint: String, method: String, sdkKey: String): HttpURLConnection {
        val url = URL(endpoint)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // A timeout on connect or read (15 s each) surfaces as an IOException.
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-VeryAI-SDK-Key", sdkKey)
        }
        return conn
    }

    private fun readResponseBody(
        conn: HttpURLConnection,
        code: Int,
    ): String? = runCatching {
        // Error codes are read from errorStream. A missing stream or a failed read gives a null
        // body.
        val stream = (if (code in 200..299) conn.inputStream else conn.errorStream) ?: return null
        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    }.getOrNull()

    internal fun toApiError(body: String?, code: Int): ApiError = parseApiError(body, code)

    /**
     * Always returns an [ApiError]. If the body isn't valid JSON, its first 200 characters become the message.
     */
    private fun parseApiError(body: String?, code: Int): ApiError {
        // A blank body with code 404 gives code 0 and the message "HTTP 404".
        if (body.isNullOrBlank()) return ApiError(code = 0, message = "HTTP $code", httpStatus = code)
        return runCatching {
            val json = JSONObject(body)
            // Missing fields default to code 0 and the message "HTTP <status>".
            val apiCode = json.optInt("code", 0)
            val msg = json.optString("message", "HTTP $code")
            ApiError(code = apiCode, message = msg, httpStatus = code)
        }.getOrElse {
            ApiError(code = 0, message = body.take(200), httpStatus = code)
        }
    }

}
