/*
 * Keeps one process-wide PalmSubmissionHandler in a volatile field; setDelegate must run before
 * getDelegate, which otherwise throws IllegalStateException.
 */
package org.fensatra.sdk.internal

object ScanSubmitDelegateHolder {
    @Volatile private var delegate: PalmSubmissionHandler? = null

    fun setDelegate(delegate: PalmSubmissionHandler) {
        ScanSubmitDelegateHolder.delegate = delegate
    }

    fun getDelegate(): PalmSubmissionHandler =
        delegate ?: error(
            "ScanSubmitDelegate not registered. Auth-flow code paths are only " +
                "reachable from VerySDK.authenticate()."
        )
}
