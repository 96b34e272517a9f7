package org.fensatra.sdk.internal

/**
 * The API base every client joins its route to, with no trailing slash. The system property
 * `verysdk.baseUrl` points it elsewhere, e.g. at the local stand-in server.
 */
object VerySDKRuntime {
    private const val DEFAULT_BASE_URL = "https://api.vendor.example/v1/sdk"

    fun getBaseUrl(): String =
        System.getProperty("verysdk.baseUrl")?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: DEFAULT_BASE_URL
}
