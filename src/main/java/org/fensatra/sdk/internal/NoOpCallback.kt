package org.fensatra.sdk.internal

/** Shared no-op callback. */
internal object NoOpCallback : () -> Unit {
    /**
     * Invoking it does nothing; the single instance is shared by every caller.
     */
    override fun invoke() {}
}
