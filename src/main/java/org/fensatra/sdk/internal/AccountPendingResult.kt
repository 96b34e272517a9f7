package org.fensatra.sdk.internal

import android.content.Intent

/**
 * Equality and hashCode still come from intent; only toString is renamed.
 */
data class AccountPendingResult(val intent: Intent) : BaseComponent() {
    // Reported under its account-pending name.
    override fun toString(): String = "AccountPending(intent=$intent)"
}
