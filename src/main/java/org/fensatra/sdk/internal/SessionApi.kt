/*
 * Sends the SDK's HTTP calls to the session backend and turns each outcome into an ApiResult
 * holding either data or an ApiError. Each endpoint function wraps its request block in
 * requestWithRetry, which runs the block up to three times, retries only on connectivity codes
 * produced by toApiError, and reports a final failure to TelemetryReporter. Request blocks open
 * connections through createConnection, log traffic through helpers that redact and truncate JSON,
 * and map non-success bodies with parseErrorResponse. Thrown exceptions become coded errors
 * through toApiError. Several endpoints hand the HTTP work to separate request classes and add
 * only the retry wrapper, the IO context and exception mapping here.
 */
package org.fensatra.sdk.internal

import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal object SessionApi {
    private const val TAG = "VerySDK-Api"
    /**
     * Used in full for request bodies, so a "code" sent by the client, such as an email code, is
     * masked before logging.
     */
    private val SENSITIVE_KEYS = setOf("email", "code", "palmModel", "palms", "verifyPalmModels", "nonce", "sessionToken", "signedToken", "integrityToken")
    // Keys redacted when logging responses; "code" is left visible
    private val FULL_LOG_KEYS = SENSITIVE_KEYS - "code"
    /**
     * Strings longer than this are cut in logged JSON unless their key is already redacted.
     */
    private const val TRUNCATE_LENGTH = 100

    suspend fun <T> requestWithRetry(
        endpoint: String,
        method: String,
        sdkApiKey: String,
        sessionId: String?,
        block: suspend () -> ApiResult<T>
    ): ApiResult<T> {
        // The first call runs before the loop, so the loop's two passes allow at most three calls;
        // when the loop is at attempt k, exactly k calls have already run.
        val maxAttempts = 3
        var lastResult = block()
        for (attempt in 1 until maxAttempts) {
            if (lastResult.hasData) return lastResult
            val err = lastResult.error
            // Only codes made by toApiError can trigger a retry; an error code parsed from a
            // server body, including -1005 for 5xx, always ends the loop at once.
            val shouldRetry = when (err?.code) {
                -1009 -> true  // No internet connection
                -1003, -1001 -> method != "POST"  // Network error / timeout — not retried for POST
                -1002 -> true   // DNS lookup failed
                else -> false   // TLS (-1004), 5xx (-1005) and all other codes are not retried
            }
            if (!shouldRetry) {
                // The attempts value sent is the number of calls made so far, so a non-retryable
                // first failure reports 1.
                reportFailure(endpoint, method, err, sessionId, sdkApiKey, attempt)
                return lastResult
            }
            // The listener gets the number of the call about to start, 2 and then 3, and is
            // skipped when no listener is set.
            CallbackHolder.listener?.invoke(attempt + 1)
            delay(500L * (1 shl (attempt - 1)))  // 500ms, 1000ms
            lastResult = block()
        }
        // Only reached after the third call; the inner check never saw that result, so it is
        // tested here and reported with attempts 3.
        if (!lastResult.hasData) reportFailure(endpoint, method, lastResult.error, sessionId, sdkApiKey, maxAttempts)
        return lastResult
    }

    private fun reportFailure(endpoint: String, method: String, error: ApiError?, sessionId: String?, sdkApiKey: String?, attempts: Int) {
        // A null error is still reported, with code 0 and an empty message.
        TelemetryReporter.reportApiFailure(
            endpoint = endpoint, method = method,
            httpStatus = error?.httpStatus, errorCode = error?.code ?: 0,
            errorMessage = error?.message ?: "", requestId = error?.requestId,
            sessionId = sessionId, sdkKey = sdkApiKey.orEmpty(), attempts = attempts
        )
    }

    /**
     * Endpoints passed to telemetry are path templates with a literal {sessionId}; the real id
     * travels separately.
     */
    suspend fun getAppInfo(sdkApiKey: String): ApiResult<AppInfoResponse> = requestWithRetry("/app-info", "GET", sdkApiKey, null) {
        withContext(Dispatchers.IO) {
            try {
                val urlString = "${VerySDKRuntime.getBaseUrl()}/app-info"
                logGetRequest(urlString)
                val connection = createConnection(urlString, "GET", sdkApiKey)
                val responseCode = connection.responseCode
                // Only 200 counts as success here; any other status, including 201, takes the
                // error path.
                val responseBody = if (responseCode == 200) {
                    connection.inputStream.bufferedReader().readText()
                } else {
                    readErrorStream(connection)
                }
                logResponse("GET", urlString, responseCode, responseBody)
                if (responseCode == 200) {
                    // A null body turns into an empty string, which JSONObject rejects with an
                    // exception that toApiError maps to code 0, so it is not retried.
                    val json = JSONObject(responseBody ?: "")
                    // A missing "name" throws and becomes a code 0 error; "logoUrl" becomes null
                    // when it is either JSON null or absent.
                    ApiResult(data = AppInfoResponse(
                        appName = json.getString("name"),
                        appLogoUrl = if (json.isNull("logoUrl")) null else json.getString("logoUrl")
                    ))
                } else {
                    // parseErrorResponse returns null for an empty non-5xx body with no request
                    // id, so the fallback names the status, e.g. "App info request failed (404)".
                    ApiResult(error = parseErrorResponse(responseBody, connection) ?: ApiError(0, "App info request failed ($responseCode)"))
                }
            } catch (e: Exception) {
                toApiError(e)
            }
        }
    }

    /**
     * As a POST, timeouts (-1001) and generic socket errors (-1003) are not retried; only -1009
     * and -1002 are.
     */
    suspend fun createSession(sdkApiKey: String, userId: String?, clientReferenceId: String?): ApiResult<CreateSessionResponse> = requestWithRetry("/sessions", "POST", sdkApiKey, null) {
        withContext(Dispatchers.IO) { SessionCreator(sdkApiKey, userId, clientReferenceId).invoke(this) }
    }

    suspend fun sendEmailCode(sdkApiKey: String, sessionId: String, email: String): ApiResult<Boolean> = requestWithRetry("/sessions/{sessionId}/email/send-code", "POST", sdkApiKey, sessionId) {
        withContext(Dispatchers.IO) {
            try {
                val urlString = "${VerySDKRuntime.getBaseUrl()}/sessions/$sessionId/email/send-code"
                val body = JSONObject().apply { put("email", email) }
                logPostRequest(urlString, body)
                val connection = createConnection(urlString, "POST", sdkApiKey)
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = connection.responseCode
                // Both 200 and 201 count as success for this endpoint.
                val responseBody = if (code == 200 || code == 201) {
                    connection.inputStream.bufferedReader().readText()
                } else {
                    readErrorStream(connection)
                }
                logResponse("POST", urlString, code, responseBody)
                if (code == 200 || code == 201) {
                    // This call succeeds without a payload; true tells the caller the code was sent.
                    ApiResult(true)
                } else {
                    ApiResult(error = parseErrorResponse(responseBody, connection) ?: ApiError(0, "Failed to send code ($code)"))
                }
            } catch (e: Exception) {
                toApiError(e)
            }
        }
    }

    suspend fun verifyEmail(sdkApiKey: String, sessionId: String, email: String, emailCode: String): ApiResult<EmailVerifyResponse> = requestWithRetry("/sessions/{sessionId}/email/verify", "POST", sdkApiKey, sessionId) {
        withContext(Dispatchers.IO) { EmailVerifyRequest(sessionId, sdkApiKey, email, emailCode).run() }
    }

    suspend fun getSessionStatus(sdkApiKey: String, sessionId: String): ApiResult<SessionStatusResponse> = requestWithRetry("/sessions/{sessionId}/status", "GET", sdkApiKey, sessionId) {
        withContext(Dispatchers.IO) { fetchSessionStatus(sessionId, sdkApiKey) }
    }

    suspend fun enroll(sdkApiKey: String, sessionId: String, palmModels: List<JSONObject>, nonce: String): ApiResult<EnrollResponse> = requestWithRetry("/sessions/{sessionId}/enroll", "POST", sdkApiKey, sessionId) {
        withContext(Dispatchers.IO) {
            try {
                // Exceptions from SessionEnrollRequest are mapped by toApiError, as re-enroll's are,
                // so enroll follows the same retry rules.
                SessionEnrollRequest(sessionId, sdkApiKey, palmModels, nonce).enroll()
            } catch (e: Exception) {
                toApiError(e)
            }
        }
    }

    suspend fun verifySession(sdkApiKey: String, sessionId: String, palmModel: String, nonce: String): ApiResult<VerifyResponse> = requestWithRetry("/sessions/{sessionId}/verify", "POST", sdkApiKey, sessionId) {
        VerifyWithContext(sessionId, sdkApiKey, palmModel, nonce)()
    }

    suspend fun reEnroll(sdkApiKey: String, sessionId: String, palmModels: List<JSONObject>, nonce: String): ApiResult<EnrollResponse> = requestWithRetry("/sessions/{sessionId}/re-enroll", "POST", sdkApiKey, sessionId) {
        withContext(Dispatchers.IO) {
            try {
                ReEnrollRunner(sessionId, sdkApiKey, palmModels, nonce)()
            } catch (e: Exception) {
                toApiError(e)
            }
        }
    }

    /**
     * These public wrappers let code outside this object open connections and read error bodies
     * with the same headers, timeouts and null handling.
     */
    fun openConnection(urlString: String, method: String, sdkApiKey: String) = createConnection(urlString, method, sdkApiKey)
    fun readErrorBody(connection: HttpURLConnection) = readErrorStream(connection)

    private fun createConnection(urlString: String, method: String, sdkApiKey: String): HttpURLConnection {
        val url = URL(urlString)
        // A non-HTTP connection throws a plain IOException, which toApiError maps to code 0, so it
        // is never retried.
        val connection = url.openConnection() as? HttpURLConnection
            ?: throw IOException("Failed to open HTTP connection to $urlString")
        connection.requestMethod = method
        // A POST writes its body to outputStream, which HttpURLConnection allows only with doOutput.
        connection.doOutput = method == "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("X-VeryAI-SDK-Key", sdkApiKey)
        // Both limits are 30 seconds; exceeding either raises SocketTimeoutException, mapped to
        // -1001 and retried only for GET.
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        return connection
    }

    /**
     * Builds a new object and leaves the input untouched. A redacted key wins over truncation,
     * e.g. a 150-character "nonce" logs as "***redacted***", while a 150-character unlisted string
     * logs as its first 100 characters plus "...(truncated, 150 chars)".
     */
    private fun redactSensitive(json: JSONObject, keysToRedact: Set<String>): JSONObject {
        val result = JSONObject()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)
            when {
                keysToRedact.contains(key) -> result.put(key, "***redacted***")
                value is String && value.length > TRUNCATE_LENGTH -> {
                    result.put(key, value.take(TRUNCATE_LENGTH) + "...(truncated, ${value.length} chars)")
                }
                value is JSONArray -> {
                    val newArray = JSONArray()
                    for (i in 0 until value.length()) {
                        val item = value.get(i)
                        // Only objects inside arrays are cleaned recursively; strings in arrays
                        // are copied uncut and nested arrays are copied as they are.
                        if (item is JSONObject) newArray.put(redactSensitive(item, keysToRedact))
                        else newArray.put(item)
                    }
                    result.put(key, newArray)
                }
                value is JSONObject -> result.put(key, redactSensitive(value, keysToRedact))
                else -> result.put(key, value)
            }
        }
        return result
    }

    private fun logRequest(method: String, url: String, body: JSONObject?) {
        // Returns before any copying or serialising, so redaction costs nothing while logging is
        // off.
        if (!Logger.isEnabled) return
        val sb = StringBuilder(">>> $method $url")
        if (body != null) {
            val sanitized = redactSensitive(body, SENSITIVE_KEYS)
            sb.append("\n  Body: ${sanitized.toString(2)}")
        }
        Logger.debug(TAG, sb.toString())
    }

    fun logGetRequest(url: String) {
        logRequest("GET", url, null)
    }

    fun logResponse(method: String, url: String, statusCode: Int, body: String?) {
        if (!Logger.isEnabled) return
        val sb = StringBuilder("<<< $method $url [$statusCode]")
        if (body != null) {
            val sanitized = try {
                // Text that is not a JSON object, such as HTML or a top-level array, throws here
                // and falls back to the raw body capped at 2000 characters.
                val json = JSONObject(body)
                // Responses use the smaller key set, so an error body's numeric "code" stays
                // readable.
                redactSensitive(json, FULL_LOG_KEYS).toString(2)
            } catch (e: Exception) {
                if (body.length > 2000) body.take(2000) + "...(truncated)" else body
            }
            sb.append("\n  Response: $sanitized")
        }
        Logger.debug(TAG, sb.toString())
    }

    fun logPostRequest(url: String, body: JSONObject) {
        logRequest("POST", url, body)
    }

    // Maps transport exceptions to client-side error codes
    fun toApiError(e: Exception): ApiResult<Nothing> {
        // ConnectException is a SocketException subclass and is matched first, so it gets -1009
        // rather than -1003; the SSL subtypes all end at -1004 anyway.
        val code = when (e) {
            is SSLHandshakeException, is SSLPeerUnverifiedException, is CertificateException, is SSLException -> -1004
            is UnknownHostException -> -1002
            is SocketTimeoutException -> -1001
            is ConnectException -> -1009
            is SocketException, is NoRouteToHostException -> -1003
            else -> null
        }
        return if (code != null) {
            val message = when (code) {
                -1009 -> "No internet connection"
                -1004 -> "TLS handshake failed"
                -1002 -> "DNS lookup failed"
                -1001 -> "Request timed out"
                else -> "Network error"
            }
            ApiResult(error = ApiError(code, message))
        } else {
            // Any other exception, such as a JSON parse failure or a malformed URL, gets code 0,
            // which requestWithRetry never retries.
            ApiResult(error = ApiError(0, e.message ?: "Unknown error"))
        }
    }

    private fun readErrorStream(connection: HttpURLConnection): String? {
        return try {
            // A missing error stream or a failed read yields null, which callers treat as an empty
            // body.
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        } catch (e: Exception) {
            null
        }
    }

    fun parseErrorResponse(body: String?, connection: HttpURLConnection): ApiError? {
        val requestId = connection.getHeaderField("X-Request-ID")
        // A failure reading the status gives 0, which leaves httpStatus null and the fallback code
        // 0.
        val responseCode = try {
            connection.responseCode
        } catch (e: Exception) {
            0
        }
        val httpStatus = responseCode.takeIf { it > 0 }
        // 5xx responses map to -1005 unless the body carries its own code
        val fallbackCode = if (responseCode in 500 until 600) -1005 else 0
        // For example, a 503 with an empty body becomes code -1005 with an empty message and
        // httpStatus 503, while a 404 with an empty body and no request id returns null.
        if (body.isNullOrEmpty()) {
            // An empty body on a non-5xx status with no request id yields no error object at all;
            // callers then fall back to an error naming the status.
            return if (requestId == null && fallbackCode == 0) {
                null
            } else {
                ApiError(fallbackCode, "", requestId = requestId, httpStatus = httpStatus)
            }
        }
        return try {
            val json = JSONObject(body)
            // A missing or non-numeric "code" falls back, so a 502 body of {"message":"x"} gives
            // code -1005 and message "x".
            val code = json.optInt("code", fallbackCode)
            val message = json.optString("message", "Unknown error")
            val linkedEmail = if (json.has("linkedEmail")) json.optString("linkedEmail") else null
            ApiError(code, message, linkedEmail, requestId, httpStatus)
        } catch (e: Exception) {
            Logger.error(TAG, "Failed to parse error response", e)
            // Non-JSON bodies keep only their first 200 characters as the message.
            ApiError(fallbackCode, body.take(200), requestId = requestId, httpStatus = httpStatus)
        }
    }

    fun addIntegrityFields(json: JSONObject) {
        // Adds nothing unless both token and package name are set, so the two fields always appear
        // together; only the token is masked in logs.
        val token = IntegrityTokenHelper.integrityToken ?: return
        val packageName = IntegrityTokenHelper.packageName ?: return
        json.put("integrityToken", token)
        json.put("integrityPackageName", packageName)
    }

}
