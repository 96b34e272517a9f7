/*
 * Wraps an Intent as a BaseComponent, printed with a short toString.
 */
package org.fensatra.sdk.internal

import android.content.Intent

internal data class AccountRestrictedResult(val intent: Intent) : BaseComponent() {
    override fun toString(): String = "AccountRestricted(intent=$intent)"
}
