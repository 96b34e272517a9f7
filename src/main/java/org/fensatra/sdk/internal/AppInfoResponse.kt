/*
 * Holds an app's display name and a logo URL that may be null.
 */
package org.fensatra.sdk.internal

internal data class AppInfoResponse(
    val appName: String,
    val appLogoUrl: String?
)
