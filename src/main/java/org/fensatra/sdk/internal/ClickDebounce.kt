package org.fensatra.sdk.internal

import android.os.SystemClock
import android.view.View

/**
 * Sets a click listener that ignores clicks arriving within [debounceMs] of the last accepted one.
 */
fun View.setDebouncedClickListener(debounceMs: Long = 1000L, listener: (View) -> Unit) {
    // Each listener keeps its own timestamp. At 0, the first click passes once uptime reaches
    // debounceMs.
    var lastClickTime = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        // With 1000 ms, clicks at 5000 and 5600 fire once, and a click at 6000 fires again.
        if (now - lastClickTime >= debounceMs) {
            lastClickTime = now
            listener(view)
        }
    }
}
