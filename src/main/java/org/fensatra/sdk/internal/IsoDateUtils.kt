package org.fensatra.sdk.internal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object IsoDateUtils {

    /**
     * Returns `true` if the ISO timestamp [iso] (read as UTC) is now or in the past.
     * Unparseable input is treated as not expired.
     */
    fun isExpired(iso: String): Boolean {
        val now = System.currentTimeMillis()
        // Split on the first occurrence of [Z, +, .] — whichever comes first
        val normalized: String = run {
            // Cuts at the first '.', '+' or 'Z', dropping fractions and any offset. A "+hh:mm"
            // suffix is ignored and the rest is read as UTC.
            val candidates = listOf(
                iso.indexOf('.'),
                iso.indexOf('+'),
                iso.indexOf('Z')
            ).filter { it >= 0 }
            val end = candidates.minOrNull() ?: iso.length
            iso.substring(0, end)
        }
        val expiryMs: Long? = try {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            format.parse(normalized)?.time
        } catch (e: Exception) {
            null
        }
        // Unparseable input gives null here and therefore reports not expired.
        return expiryMs != null && now >= expiryMs
    }

    /**
     * The output always has millisecond precision and a literal 'Z', meaning UTC.
     */
    fun formatIso(millis: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(millis))
    }
}
