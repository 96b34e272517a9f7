/*
 * Remembers only the last email a code was sent to and when. It reports the whole seconds left of
 * the 30-second cooldown for that email.
 */
package org.fensatra.sdk.internal

internal object ResendCooldown {
    private var lastEmail: String = ""
    private var lastSentMillis: Long = 0
    const val COOLDOWN_MS = 30_000L

    fun markCodeSent(email: String) {
        lastEmail = email
        lastSentMillis = System.currentTimeMillis()
    }

    @JvmStatic
    fun getRemainingCooldownSeconds(email: String): Int {
        // Returns zero for an empty email, a different email, or before any send.
        if (email.isEmpty() || email != lastEmail || lastSentMillis == 0L) return 0
        // Example: 12,500 ms elapsed leaves 17,500 ms, which rounds up to 18 seconds.
        val remainingMs = COOLDOWN_MS - (System.currentTimeMillis() - lastSentMillis)
        // Round up to whole seconds
        return if (remainingMs <= 0) 0 else ((remainingMs + 999) / 1000).toInt()
    }
}
