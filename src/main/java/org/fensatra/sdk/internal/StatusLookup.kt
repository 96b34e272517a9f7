package org.fensatra.sdk.internal

/** Helper to resolve an [ErrorCode] enum case from a raw code string. */
object StatusLookup {
    /**
     * Linear scan over all cases; returns null when no case matches.
     */
    fun findByRawCode(rawCode: String): ErrorCode? {
        for (err in ErrorCode.values()) {
            if (err.rawCode() == rawCode) return err
        }
        return null
    }
}
