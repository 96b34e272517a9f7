package org.fensatra.sdk.internal

/** Signals that the session should be recreated and the request retried,
 *  optionally with a replacement request body. */
internal data class RetryNewSession(val error: SdkError, val bodyOverride: String? = null) : BaseComponent()
