/*
 * Builds model-download telemetry events and posts them in the background. init records the SDK
 * key and device details. reportModelDownload writes the JSON by hand, using the escaping helpers
 * below, and adds a truncated hash of the key and the current network type. sendPayload then posts
 * the JSON on an IO coroutine. Reports made before init, or with an empty key, are dropped. All
 * calls share the key, the context and the hash cache held by this object.
 */
package org.fensatra.sdk.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/** Fire-and-forget SDK telemetry. No-ops until init. */
internal object SdkEventReporter {
    private const val SDK_VERSION = "1.0.61"
    /**
     * Every post runs on this scope, off the caller's thread, and nothing shown here cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile
    private var initialized = false

    /**
     * Volatile so that a key set by init on one thread is seen by reports made on another.
     */
    @Volatile
    private var sdkKey = ""

    private var appContext: Context? = null
    private var osVersion = ""
    private var bundleId = ""

    // First 16 hex characters of SHA-256(sdkKey), keyed by the SDK key.
    private val sdkKeyHashCache = ConcurrentHashMap<String, String>()

    /**
     * Each call replaces the key, but the context, OS version and bundle id are captured only on
     * the first call. initialized is written last, so a report that reads it as true also sees
     * those fields filled.
     */
    fun init(context: Context, sdkKey: String) {
        this.sdkKey = sdkKey
        if (initialized) return
        appContext = context.applicationContext
        // A failed lookup falls back to an empty string instead of aborting init.
        osVersion = try { Build.VERSION.RELEASE.orEmpty() } catch (_: Exception) { "" }
        bundleId = try { context.applicationContext.packageName } catch (_: Exception) { "" }
        initialized = true
    }

    fun reportModelDownload(
        url: String,
        success: Boolean,
        httpStatus: Int?,
        errorMessage: String?,
        elapsedMs: Int,
        attempt: Int,
    ) {
        val key = sdkKey
        // Reading the key once keeps the hash and the request header consistent, even if init
        // changes the key during the report.
        if (!initialized || key.isEmpty()) return

        // Every field after the first writes its own leading comma, so eventType must stay first;
        // it is the only field passed first = true.
        val json = buildString(512) {
            append('{')
            appendJsonField("eventType", "sdk.model_download", true)
            append(',').append('"').append("timestamp").append("\":").append(System.currentTimeMillis())
            appendJsonField("url", url, first = false)
            append(',').append('"').append("success").append("\":").append(success)
            append(',').append('"').append("httpStatus").append("\":")
            // Numbers and booleans are written unquoted, and a missing status becomes the JSON
            // literal null.
            if (httpStatus == null) append("null") else append(httpStatus)
            append(',').append('"').append("errorCode").append("\":")
            // errorCode is always sent as null.
            append("null")
            append(',').append('"').append("errorMessage").append("\":")
            if (errorMessage == null) append("null") else append('"').also { appendEscaped(it, errorMessage) }.append('"')
            append(',').append('"').append("elapsedMs").append("\":").append(elapsedMs)
            append(',').append('"').append("attempt").append("\":").append(attempt)
            // A failed digest is not cached, so a later report tries again.
            val hash = sdkKeyHashCache[key] ?: run {
                val digest = try {
                    MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
                } catch (_: Exception) {
                    null
                }
                // A 32-byte digest gives 64 hex characters, of which the first 16 are kept. A byte
                // such as 0xAB is negative as a Kotlin Byte, so masking with 0xff turns it into
                // 171 and it prints as "ab".
                digest?.joinToString("") { "%02x".format(it.toInt() and 0xff) }?.take(16)
                    ?.also { sdkKeyHashCache[key] = it } ?: ""
            }
            appendJsonField("sdkKeyHash", hash, first = false)
            appendJsonField("sdkVersion", SDK_VERSION, first = false)
            appendJsonField("platform", "android", first = false)
            appendJsonField("osVersion", osVersion, first = false)
            appendJsonField("bundleId", bundleId, first = false)
            // The network type is read on each report, so it reflects the connection at send time.
            appendJsonField("networkType", networkType(), first = false)
            append('}')
        }
        sendPayload(json, key)
    }

    private fun networkType(): String {
        val ctx = appContext ?: return "unknown"
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "unknown"
            // No active network or no capabilities gives "none"; a missing context, a missing
            // service or an exception gives "unknown".
            val net = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(net) ?: return "none"
            when {
                // Wi-Fi is checked first, so a network that reports both transports counts as
                // "wifi".
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
        } catch (_: Exception) { "unknown" }
    }

    private fun sendPayload(json: String, sdkKey: String) {
        // If the URL cannot be built, the event is dropped without an error.
        val url = try { URL("https://api.vendor.example/v1/sdk" + "/events") } catch (_: Exception) { return }
        val bytes = json.toByteArray(Charsets.UTF_8)
        // The SupervisorJob keeps one failed post from cancelling the scope for later events; a
        // failed post (offline, timeout) is dropped, as the event is fire-and-forget.
        scope.launch { runCatching { postEvent(url, bytes, sdkKey) } }
    }

    private fun postEvent(url: URL, bytes: ByteArray, sdkKey: String) {
        (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-VeryAI-SDK-Key", sdkKey)
            connectTimeout = 5_000
            readTimeout = 5_000
            doOutput = true
        }.let { connection ->
            try {
                connection.outputStream.use { it.write(bytes) }
                // Read the response code to complete the request.
                connection.responseCode
            } finally {
                // Disconnecting in finally releases the connection even when the write or the read
                // throws; runCatching in sendPayload then swallows the exception.
                connection.disconnect()
            }
        }
    }

    /**
     * Writes "key":"value" with the value escaped; passing first = true omits the leading comma.
     */
    private fun StringBuilder.appendJsonField(key: String, value: String, first: Boolean) {
        if (!first) append(',')
        append('"').append(key).append("\":\"")
        appendEscaped(this, value)
        append('"')
    }

    private fun appendEscaped(builder: StringBuilder, value: String) {
        for (c in value) {
            when (c) {
                '"' -> builder.append("\\\"")
                '\\' -> builder.append("\\\\")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                '\b' -> builder.append("\\b")
                '\u000C' -> builder.append("\\f")
                else -> if (c.code < 0x20) builder.append("\\u").append("%04x".format(c.code)) else builder.append(c)
            }
        }
    }

}
