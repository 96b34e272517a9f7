/*
 * Builds JSON telemetry events by hand for model-download outcomes and API failures, and posts
 * each one asynchronously to the runtime base URL's /events path. init must run first: until it
 * does, both report methods return without sending. init captures the app context, package name
 * and OS release that every event carries. Each event also includes a truncated SHA-256 of the SDK
 * key and the network type at report time.
 */
package org.fensatra.sdk.internal

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * TelemetryReporter
 *
 * Sends instrumentation events to the telemetry endpoint.
 * Two event types: model download outcome and API failure.
 *
 * Fire-and-forget: events are posted on the IO dispatcher.
 */
object TelemetryReporter {
    /**
     * SupervisorJob keeps the scope usable after one launched post fails, so later events still
     * send.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Written last in init, so a thread that reads true also sees the context, package and OS
     * fields assigned before it.
     */
    @Volatile private var initialized = false
    /**
     * Only the application context is kept, so an Activity passed to init is not retained here.
     */
    private var appContext: android.content.Context? = null

    fun init(context: android.content.Context, sdkKey: String) {
        // Set sdkKey before early-return so subsequent calls with a different key still take effect.
        this.sdkKeyField = sdkKey
        // Later init calls only replace the key; context, package and OS version keep their first
        // values.
        if (initialized) return
        appContext = context.applicationContext
        // Any exception during lookup falls back to an empty string rather than failing init.
        appPackage = try { context.applicationContext.packageName ?: "" } catch (e: Exception) { "" }
        osVersion = try { android.os.Build.VERSION.RELEASE ?: "" } catch (e: Exception) { "" }
        initialized = true
    }

    /**
     * Read only by reportModelDownload; reportApiFailure takes its key as a parameter instead.
     */
    @Volatile private var sdkKeyField: String = ""
    @Volatile private var appPackage = ""
    @Volatile private var osVersion = ""

    /**
     * Returns "unknown" before init, when the service is unavailable, or on exceptions, and "none"
     * with no active network or capabilities. Wi-Fi is checked first, so a network with both
     * transports reports "wifi".
     */
    fun getNetworkType(): String {
        val ctx = appContext ?: return "unknown"
        return try {
            val cm = ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                    as? android.net.ConnectivityManager ?: return "unknown"
            val network = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(network) ?: return "none"
            when {
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
        } catch (e: Exception) { "unknown" }
    }

    /**
     * Caches each key's hash so the digest runs once per key; the concurrent map allows reports
     * from any thread.
     */
    private val hashCache = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * The 64-character hex digest is cut to its first 16 characters, which is 8 bytes. A failure
     * returns "" without caching, so the next call retries.
     */
    private fun hashSdkKey(key: String): String {
        hashCache[key]?.let { return it }
        return try {
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            // A negative byte formats as two unsigned hex digits, for example -1 becomes "ff".
            digest.digest(key.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
                .take(16)
                .also { hashCache[key] = it }
        } catch (e: Exception) { "" }
    }

    fun reportModelDownload(
        url: String,
        success: Boolean,
        httpStatus: Int?,
        errorMessage: String?,
        elapsedMs: Int,
        attempt: Int,
    ) {
        val key = sdkKeyField
        // The event is dropped when init has not run or no key has been set.
        if (!initialized || key.isEmpty()) return

        // Field order is fixed. Only the first field skips its leading comma, and the numeric and
        // boolean values are written unquoted.
        val sb = StringBuilder(512)
        sb.append('{')
        appendField(sb, "eventType", "sdk.model_download", first = true)
        sb.append(',').append('"').append("timestamp").append("\":").append(System.currentTimeMillis())
        appendField(sb, "url", url, first = false)
        sb.append(',').append('"').append("success").append("\":").append(success)
        sb.append(',').append('"').append("httpStatus").append("\":")
        if (httpStatus == null) sb.append("null") else sb.append(httpStatus)
        sb.append(',').append('"').append("errorCode").append("\":")
        // This event type always sends a null errorCode.
        sb.append("null")
        appendNullableField(sb, "errorMessage", errorMessage)
        sb.append(',').append('"').append("elapsedMs").append("\":").append(elapsedMs)
        sb.append(',').append('"').append("attempt").append("\":").append(attempt)
        appendField(sb, "sdkKeyHash", hashSdkKey(key), first = false)
        appendField(sb, "sdkVersion", "1.0.58", first = false)
        appendField(sb, "platform", "android", first = false)
        appendField(sb, "osVersion", osVersion, first = false)
        appendField(sb, "bundleId", appPackage, first = false)
        appendField(sb, "networkType", getNetworkType(), first = false)
        sb.append('}')
        // The raw key goes in the request header, while the payload carries only its hash.
        sendEvent(sb.toString(), key)
    }

    fun reportApiFailure(
        endpoint: String,
        method: String,
        httpStatus: Int?,
        errorCode: Int,
        errorMessage: String,
        requestId: String?,
        sessionId: String?,
        sdkKey: String,
        attempts: Int,
    ) {
        // Only init is checked here; the key comes from the caller.
        if (!initialized) return
        val sb = StringBuilder(512)
        sb.append('{')
        appendField(sb, "eventType", "sdk.api_failure", first = true)
        sb.append(',').append('"').append("timestamp").append("\":").append(System.currentTimeMillis())
        appendField(sb, "endpoint", endpoint, first = false)
        appendField(sb, "method", method, first = false)
        sb.append(',').append('"').append("httpStatus").append("\":")
        if (httpStatus == null) sb.append("null") else sb.append(httpStatus)
        sb.append(',').append('"').append("errorCode").append("\":").append(errorCode)
        appendField(sb, "errorMessage", errorMessage, first = false)
        appendNullableField(sb, "requestId", requestId)
        appendNullableField(sb, "sessionId", sessionId)
        sb.append(',').append('"').append("attempts").append("\":").append(attempts)
        appendField(sb, "sdkKeyHash", hashSdkKey(sdkKey), first = false)
        appendField(sb, "sdkVersion", "1.0.58", first = false)
        appendField(sb, "platform", "android", first = false)
        appendField(sb, "osVersion", osVersion, first = false)
        appendField(sb, "bundleId", appPackage, first = false)
        appendField(sb, "networkType", getNetworkType(), first = false)
        sb.append('}')
        sendEvent(sb.toString(), sdkKey)
    }

    /**
     * The URL is rebuilt for each event, and an invalid one drops the event before anything
     * launches. The body is encoded on the caller's thread.
     */
    private fun sendEvent(json: String, sdkKey: String) {
        val url = try {
            URL(VerySDKRuntime.getBaseUrl() + "/events")
        } catch (e: Exception) { return }
        val bodyBytes = json.toByteArray(Charsets.UTF_8)
        scope.launch {
            // A failed post (offline, timeout) is dropped, as the event is fire-and-forget.
            runCatching { postJson(url, bodyBytes, sdkKey) }
        }
    }

    /**
     * For example, appendField(sb, "platform", "android", false) appends ,"platform":"android".
     */
    private fun appendField(sb: StringBuilder, key: String, value: String, first: Boolean) {
        if (!first) sb.append(',')
        sb.append('"').append(key).append("\":\"")
        appendEscaped(sb, value).append('"')
    }

    /**
     * Always writes a leading comma, so it must never be the first field. A null value becomes a
     * JSON null, not the string "null".
     */
    private fun appendNullableField(sb: StringBuilder, key: String, value: String?) {
        sb.append(',').append('"').append(key).append("\":")
        if (value == null) {
            sb.append("null")
        } else {
            sb.append('"'); appendEscaped(sb, value).append('"')
        }
    }

    private fun appendEscaped(sb: StringBuilder, s: String): StringBuilder {
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c == '\b' -> sb.append("\\b")
                c == '\u000C' -> sb.append("\\f")
                c < ' ' -> sb.append("\\u%04x".format(c.code))
                else -> sb.append(c)
            }
        }
        // Returns the builder so callers can chain the closing quote.
        return sb
    }

    // POSTs the JSON body and reads the response code; the connection is always disconnected.
    internal fun postJson(url: URL, bodyBytes: ByteArray, sdkKey: String) {
        // openConnection sits outside try, so nothing is disconnected if it throws. The caller
        // drops the exception.
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-VeryAI-SDK-Key", sdkKey)
            // Five-second connect and read limits cap how long each background post can hold its
            // coroutine.
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doOutput = true
            // use closes the output stream once the body is written.
            conn.outputStream.use { it.write(bodyBytes) }
            conn.responseCode  // Read response code; the body is not read.
        } finally {
            conn.disconnect()
        }
    }
}
