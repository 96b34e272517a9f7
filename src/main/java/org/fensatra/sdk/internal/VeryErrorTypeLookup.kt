/*
 * Maps an error code string to its VeryErrorType.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.VeryErrorType

internal object VeryErrorTypeLookup {

    fun fromCode(code: String?): VeryErrorType? {
        if (code == null) return null
        // A code that matches no entry becomes SERVER_ERROR, while a null code returns null.
        return VeryErrorType.values().firstOrNull { it.code == code } ?: VeryErrorType.SERVER_ERROR
    }

}
