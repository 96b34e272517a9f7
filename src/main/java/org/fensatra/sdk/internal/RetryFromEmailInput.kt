/*
 * Data holder pairing an SdkError with an optional body override, null by default.
 */
package org.fensatra.sdk.internal

internal data class RetryFromEmailInput(val error: SdkError, val bodyOverride: String? = null) : BaseComponent()
