/*
 * Fetches an integrity provider, stores it and prepares a token. Any failure is only logged, and
 * warmUpFlag is reset to false either way.
 */
package org.fensatra.sdk.internal

import android.content.Context

internal suspend fun warmUpIntegrity(appContext: Context) {
    try {
        val p = IntegrityTokenHolder.requestProvider(appContext)
        IntegrityTokenHolder.setProvider(p)
        IntegrityTokenHolder.prepareToken()
    } catch (t: Throwable) {
        Logger.warn("VerySDK-Integrity", "Play Integrity warm-up failed (ignored): ${t.message}")
    } finally {
        IntegrityTokenHolder.warmUpFlag.set(false)
    }
}
