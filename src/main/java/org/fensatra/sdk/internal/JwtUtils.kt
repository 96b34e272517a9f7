/*
 * Pulls the sub claim out of a JWT's Base64url JSON payload, returning null instead of throwing on
 * any malformed input.
 */
package org.fensatra.sdk.internal

import android.util.Base64
import org.json.JSONObject

internal object JwtUtils {
    fun extractSubject(jwt: String?): String? {
        if (jwt == null) return null
        val parts = jwt.split(".")
        // Only the second dot-separated part is read, so a token without a dot yields null.
        if (parts.size < 2) return null
        return try {
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING)
            val json = JSONObject(String(payload, Charsets.UTF_8))
            // An absent or empty sub claim becomes null, not "".
            json.optString("sub", "").ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }
}
