/*
 * Downloads a partner logo, writes its raw bytes to a cache file, and shows the decoded image in
 * the activity's icon view on the main thread. Any failure is logged and swallowed.
 */
package org.fensatra.sdk.internal

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.fensatra.sdk.AuthActivity

internal suspend fun loadPartnerLogo(logoUrl: String, cacheFile: File, activity: AuthActivity) {
    try {
        val bytes = URL(logoUrl).openConnection().run {
            this as HttpURLConnection
            connectTimeout = 10000
            readTimeout = 10000
            // The whole body is read before disconnecting; connect and read each time out after 10
            // seconds.
            inputStream.use { it.readBytes() }.also { disconnect() }
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bitmap != null) {
            try {
                // The file is written only after decoding succeeds. A failed write is logged but
                // does not stop the logo from showing.
                cacheFile.writeBytes(bytes)
            } catch (e: Exception) {
                Logger.warn("VerySDK-AuthActivity", "Failed to cache partner logo", e)
            }
            // Skips the UI update once the activity is finishing or destroyed.
            if (!activity.isDestroyed && !activity.isFinishing) {
                withContext(Dispatchers.Main) {
                    activity.findViewById<ImageView>(android.R.id.icon)?.setImageBitmap(bitmap)
                }
            }
        }
    } catch (e: Exception) {
        Logger.warn("VerySDK-AuthActivity", "Failed to load partner logo: ${e.message}")
    }
}
