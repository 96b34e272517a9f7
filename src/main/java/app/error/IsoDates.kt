/*
 * Converts between ISO-style UTC timestamps and epoch milliseconds.
 */
package app.error

object IsoDates {

    fun isExpired(iso: String): Boolean {
        val nowMs = System.currentTimeMillis()
        // Drop fractional seconds and zone suffix; the remainder is read as UTC.
        val stripped = iso.substringBefore('.').substringBefore('+').substringBefore('Z')
        val expiredAtMs = try {
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
            fmt.parse(stripped)?.time
        } catch (_: Exception) {
            null
        }
        // Unparseable input yields null and counts as not expired. For example,
        // "2020-01-01T00:00:00.5+02:00" becomes "2020-01-01T00:00:00" and is read as UTC.
        return expiredAtMs != null && nowMs >= expiredAtMs
    }

    fun formatMillisAsIso(ms: Long): String {
        // For example, 0 formats as 1970-01-01T00:00:00.000Z.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
        fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return fmt.format(java.util.Date(ms))
    }
}
