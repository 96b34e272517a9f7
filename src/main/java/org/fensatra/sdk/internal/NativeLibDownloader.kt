/*
 * Downloads a native library by trying every candidate URL in order, for up to three rounds, and
 * stops at the first success. Each attempt is reported with its latency, and if all attempts fail
 * the last error is rethrown.
 */
package org.fensatra.sdk.internal

import android.content.Context
import kotlinx.coroutines.delay

internal class NativeLibDownloader(private val context: Context) {
    suspend fun download() {
        var error: Throwable? = null
        var count = 0
        var urls = NativeLibManager.getCandidateUrls()
        for (i in 1..3) {
            for (url in urls) {
                // count keeps rising across rounds, so with two URLs the attempts are numbered 1
                // to 6.
                val n = ++count
                val start = System.currentTimeMillis()
                try {
                    NativeLibManager.downloadFrom(
                        context = context,
                        urlString = url
                    )
                    // A failed attempt always comes before this one when n > 1, because the method
                    // returns at the first success.
                    if (n > 1) {
                        Logger.warn(
                            "NativeLibManager",
                            "succeeded on attempt #${count} (${url})",
                        )
                    }
                    NativeLibManager.reportResult(
                        url = url,
                        error = null,
                        latencyMs = System.currentTimeMillis() - start,
                        attempt = count,
                    )
                    return
                } catch (e: Throwable) {
                    Logger.warn(
                        "NativeLibManager",
                        "attempt #${count} failed from ${url}: ${e.message}"
                    )
                    NativeLibManager.reportResult(
                        url = url,
                        error = e,
                        latencyMs = System.currentTimeMillis() - start,
                        attempt = count,
                    )
                    error = e
                }
            }
            // Exponential backoff between rounds
            if (i < 3) {
                // Waits 500 ms after round 1 and 1000 ms after round 2, with no wait after the
                // last round.
                delay(500L shl (i - 1))
            }
        }
        // With an empty URL list, no attempt runs and error stays null, so this generic exception
        // is thrown after both delays.
        throw error ?: RuntimeException("native lib download failed: no URLs configured")
    }
}
