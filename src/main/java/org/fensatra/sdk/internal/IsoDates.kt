package org.fensatra.sdk.internal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** ISO8601 date helpers working in UTC. */
object IsoDates {
    /** Returns true if the ISO8601 date string refers to the current time or a time in the past. */
    fun isIsoTimeInPast(iso: String): Boolean {
        val nowMs = System.currentTimeMillis()
        // Offsets are not applied; the remaining date-time is read as UTC.
        var s = iso.substringBefore('.') // drop fractional seconds
        s = s.substringBefore('+') // drop offset like +00:00
        s = s.substringBefore('Z') // drop Zulu marker
        var targetMs: Long? = null
        try {
            // A new formatter each call, as SimpleDateFormat is not thread-safe.
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            df.timeZone = TimeZone.getTimeZone("UTC")
            targetMs = df.parse(s)?.time
        } catch (e: Exception) {
            // Unparseable dates are treated as not in the past
        }
        // A failed or null parse gives false; a time equal to now counts as past.
        return targetMs != null && nowMs >= targetMs
    }

    /** Format a millisecond epoch time as ISO8601 with milliseconds and Z (UTC). */
    fun formatIsoTime(ms: Long): String {
        // Example: 0 formats as 1970-01-01T00:00:00.000Z.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        df.timeZone = TimeZone.getTimeZone("UTC")
        return df.format(Date(ms))
    }
}
