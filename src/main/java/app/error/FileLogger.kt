package app.error

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * File-based logger for debugging. Writes logs to the external files dir
 * (falling back to the internal files dir). When debug is disabled, nothing
 * is written to the file and only errors reach Logcat.
 */
object FileLogger {

    private const val LOG_FILE_NAME = "verysdk.log"
    /**
     * Locale.US keeps the digits ASCII whatever the device locale. The pattern writes month-day
     * and 24-hour time with milliseconds, but no year.
     */
    private val TIMESTAMP_FORMAT = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private var debugEnabled = false

    /**
     * Volatile so a file set by init on one thread is seen by loggers on other threads.
     */
    @Volatile
    private var logFile: File? = null

    /**
     * Enables or disables debug logging.
     */
    fun setDebugEnabled(enabled: Boolean) {
        // This does not require init: when no file is set, lines are still dropped while Logcat
        // output follows this flag.
        debugEnabled = enabled
    }

    /**
     * Initializes the log file from the app context.
     */
    @JvmStatic
    fun init(context: Context) {
        try {
            // Fall back to the internal files dir when external storage is unavailable.
            val dir = context.getExternalFilesDir(null) ?: context.filesDir
            // The mkdirs result is ignored; a directory that could not be made shows up as a write
            // failure that appendLogLine swallows.
            if (dir != null && !dir.exists()) dir.mkdirs()
            // The file itself is only created by the first append.
            logFile = File(dir, LOG_FILE_NAME)
        } catch (_: Throwable) {
            // Never crash the host app due to logger init.
        }
    }

    /**
     * Logs a debug message; file write and Logcat output only occur when debug is enabled.
     */
    @JvmStatic
    fun logDebug(tag: String, msg: String) {
        // No-op when debug is disabled: no file write, no Logcat.
        appendLogLine(level = "D", tag = tag, message = msg)
        if (debugEnabled) Log.d(tag, msg)
    }

    /**
     * Logs a warning message; file write and Logcat output only occur when debug is enabled.
     */
    @JvmStatic
    fun logWarning(tag: String, msg: String) {
        // No-op when debug is disabled: no file write, no Logcat.
        appendLogLine(level = "W", tag = tag, message = msg)
        if (debugEnabled) Log.w(tag, msg)
    }

    /**
     * Logs a font-fallback warning only when debug is enabled.
     */
    @JvmStatic
    fun logFontFallback(e: Exception) {
        val tag = "InterFont"
        val msg = "Failed to load Inter fonts, falling back to system default"
        // No-op when debug is disabled.
        appendLogLine(level = "W", tag = tag, message = msg, t = e)
        if (debugEnabled) Log.w(tag, msg, e)
    }

    /**
     * Logs an error message to Logcat (always); file write only occurs when debug is enabled.
     */
    @JvmStatic
    fun logError(tag: String, msg: String) {
        // Always emit to Logcat; file write only when debug enabled.
        appendLogLine(level = "E", tag = tag, message = msg)
        Log.e(tag, msg)
    }

    /**
     * Logs an error message with a Throwable to Logcat (always); file write only occurs when debug is enabled.
     */
    @JvmStatic
    fun logErrorWithThrowable(tag: String, msg: String, t: Throwable) {
        // Always emit to Logcat; file write only when debug enabled.
        appendLogLine(level = "E", tag = tag, message = msg, t = t)
        Log.e(tag, msg, t)
    }

    private fun appendLogLine(
        level: String,
        tag: String,
        message: String,
        t: Throwable? = null
    ) {
        // This single check is what keeps logError and logErrorWithThrowable out of the file while
        // still sending them to Logcat.
        if (!debugEnabled) return

        try {
            // Messages logged before init are dropped silently.
            val file = logFile ?: return
            val timestamp = synchronized(TIMESTAMP_FORMAT) { TIMESTAMP_FORMAT.format(Date()) }
            val sb = StringBuilder().apply {
                append(timestamp).append(' ').append(level).append('/').append(tag)
                append(": ").append(message)
                if (t != null) {
                    append('\n').append(Log.getStackTraceString(t))
                }
                append('\n')
            }
            // The file is opened and closed for each line, and it is created if missing.
            file.appendText(sb.toString())
        } catch (_: Throwable) {
            // Never crash the SDK due to file logging.
        }
    }
}
