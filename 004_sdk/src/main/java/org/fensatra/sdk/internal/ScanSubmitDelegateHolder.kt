package org.fensatra.sdk.internal

object ScanSubmitDelegateHolder {
    /**
     * Volatile, so a delegate set on one thread is visible to coroutines on other threads.
     */
    @Volatile private var delegate: VerificationHandler? = null

    fun setDelegate(delegate: VerificationHandlerImpl) {
        ScanSubmitDelegateHolder.delegate = delegate
    }

    fun getDelegate(): VerificationHandler =
        delegate ?: error(
            "ScanSubmitDelegate not registered. Auth-flow code paths are only " +
                "reachable from VerySDK.authenticate()."
        )
}
