/*
 * Writes tagged log lines to logcat and, once a log file is set up, appends them to verysdk.log.
 * isEnabled gates file output and the debug and warning logcat calls, while errors always reach
 * logcat. Until initLogFile succeeds, file lines are dropped silently. The many short methods
 * forward to the five core level methods.
 */
package org.fensatra.sdk.internal

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {
    /**
     * Volatile so a toggle on one thread is seen by logging threads; isDebug and setDebugEnabled
     * write this same field.
     */
    @Volatile var isEnabled = false
    @Volatile private var logFile: File? = null
    private val timestampFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /** Sets up the log file in the app's external files directory, or its internal one if that is unavailable. */
    fun initLogFile(context: Context) {
        // Any failure lands in the empty catch and leaves logFile at its previous value, which is
        // null on first use.
        try {
            var dir: File? = context.getExternalFilesDir(null)
            if (dir == null) dir = context.filesDir
            if (dir != null && !dir.exists()) dir.mkdirs()
            logFile = File(dir, "verysdk.log")
        } catch (_: Throwable) { }
    }

    fun logDebug(tag: String, msg: String) {
        writeLog("D", tag, msg, null)
        if (isEnabled) Log.d(tag, msg)
    }

    fun logWarning(tag: String, msg: String) {
        writeLog("W", tag, msg, null)
        if (isEnabled) Log.w(tag, msg)
    }

    fun logWarning(tag: String, msg: String, t: Throwable) {
        writeLog("W", tag, msg, t)
        if (isEnabled) Log.w(tag, msg, t)
    }

    fun logError(tag: String, msg: String) {
        writeLog("E", tag, msg, null)
        // Errors go to logcat even with isEnabled false, but reach the file only when enabled.
        Log.e(tag, msg)
    }

    fun logError(tag: String, msg: String, t: Throwable) {
        writeLog("E", tag, msg, t)
        Log.e(tag, msg, t)
    }

    // Other names callers use for the same levels.
    var isDebug: Boolean by ::isEnabled
    fun setDebugEnabled(value: Boolean) { isEnabled = value }
    fun setContext(context: Context) = initLogFile(context)
    fun init(context: Context) = initLogFile(context)
    fun debug(tag: String, msg: String) = logDebug(tag, msg)
    /**
     * info logs at debug level, so its file lines carry D.
     */
    fun info(tag: String, msg: String) = logDebug(tag, msg)
    fun d(tag: String, msg: String) = logDebug(tag, msg)
    fun log(tag: String, msg: String) = logDebug(tag, msg)
    /**
     * Unlike the two-argument log, this overload logs at error level.
     */
    fun log(tag: String, msg: String, t: Throwable) = logError(tag, msg, t)
    /**
     * Any exception passed here is recorded as the Inter font fallback warning under tag
     * InterFont.
     */
    fun log(e: Exception) = logFontFallback(e)
    fun logFontFallback(e: Exception) =
        logWarning("InterFont", "Failed to load Inter fonts, falling back to system default", e)
    fun warn(tag: String, msg: String) = logWarning(tag, msg)
    fun warn(tag: String, msg: String, t: Throwable) = logWarning(tag, msg, t)
    fun warning(tag: String, msg: String) = logWarning(tag, msg)
    fun w(tag: String, msg: String) = logWarning(tag, msg)
    fun error(tag: String, msg: String) = logError(tag, msg)
    fun error(tag: String, msg: String, t: Throwable) = logError(tag, msg, t)
    fun e(tag: String, msg: String) = logError(tag, msg)
    fun e(tag: String, msg: String, t: Throwable) = logError(tag, msg, t)
    fun exception(tag: String, msg: String, t: Throwable) = logError(tag, msg, t)
    fun logErrorWithThrowable(tag: String, msg: String, t: Throwable) = logError(tag, msg, t)
    fun logErrorMessage(tag: String, msg: String) = logError(tag, msg)

    private fun writeLog(level: String, tag: String, msg: String, t: Throwable?) {
        // Checked first so a disabled logger does no formatting or disk work.
        if (!isEnabled) return
        try {
            val file = logFile ?: return
            // SimpleDateFormat is not thread-safe; threads log at once.
            val time = synchronized(timestampFormat) { timestampFormat.format(Date()) }
            val line = buildString {
                // Each line is timestamp, space, level/tag, colon and message, e.g.
                // "W/VerySDK-EmailInput: Email is empty" after the time.
                append(time).append(' ').append(level).append('/').append(tag).append(": ").append(msg)
                if (t != null) {
                    append('\n').append(Log.getStackTraceString(t))
                }
                append('\n')
            }
            // appendText opens and closes the file for each line; write errors are swallowed so
            // logging never throws to callers.
            file.appendText(line)
        } catch (_: Throwable) { }
    }
}
