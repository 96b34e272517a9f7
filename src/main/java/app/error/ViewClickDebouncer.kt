package app.error

import android.os.SystemClock
import android.view.View
import android.widget.TextView

/**
 * Sets a debounced click listener on a TextView to avoid double-taps.
 * Clicks within the specified interval are ignored.
 *
 * Usage example:
 * ```kotlin
 * myTextView.setOnDebouncedClickListener { view ->
 *     // Handle click
 * }
 * ```
 *
 * @param debounceInterval The debounce interval in milliseconds (default: 1000ms = 1 second).
 * @param listener The callback invoked when the view is clicked.
 */
fun TextView.setOnDebouncedClickListener(
    debounceInterval: Long = 1000L,
    listener: (View) -> Unit
) {
    // Each call captures its own timestamp, so calling this again on the same view starts a fresh
    // debounce state.
    var lastClickTime = 0L

    setOnClickListener { v ->
        val currentTime = SystemClock.elapsedRealtime()
        // Only handle click if enough time has passed since last click
        if (currentTime - lastClickTime >= debounceInterval) {
            // Only accepted clicks move the window, so ignored taps do not extend it. With 1000
            // ms, taps at 5000, 5600 and 6100 ms fire, skip, then fire. elapsedRealtime is
            // unaffected by wall-clock changes.
            lastClickTime = currentTime
            listener(v)
        }
    }
}
