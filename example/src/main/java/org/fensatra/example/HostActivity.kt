/*
 * Host activity whose single screen holds a label and an "Again" button. Both `onCreate` and the
 * button call `run`. `run` re-reads the settings from the launching intent each time, then calls
 * the SDK job the `job` extra names. When the job has no callback, it writes a status line to the
 * label instead. The shared `show` callback prints each result, puts it on the label and keeps the
 * result's user id, which the next `auth` run uses.
 */
package org.fensatra.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.fensatra.liveness.VeryAILiveness
import org.fensatra.liveness.VeryLivenessConfig
import org.fensatra.sdk.VeryConfig
import org.fensatra.sdk.VeryPresentationStyle
import org.fensatra.sdk.VeryResult
import org.fensatra.sdk.VerySDK

/**
 * The host app: one screen that runs the job its intent names, shows the VeryResult it gets, and
 * runs it again on "Again" (as the user the last result names, if any).
 */
class HostActivity : Activity() {
    private lateinit var label: TextView
    /**
     * Starts from the `userId` extra. It is replaced whenever a result carries a non-empty user
     * id.
     */
    private var userId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        label = TextView(this).apply { text = "Host app"; textSize = 18f }
        val again = Button(this).apply { text = "Again"; setOnClickListener { run() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 80, 40, 40)
            addView(label)
            addView(again)
        })
        // Read before the first `run`, so the first authentication already uses it.
        userId = intent.getStringExtra("userId")
        run()
    }

    private fun run() {
        // A missing key is passed on as an empty string.
        val key = intent.getStringExtra("key") ?: ""
        val theme = intent.getStringExtra("theme") ?: "light"
        val language = intent.getStringExtra("language")
        // Only the exact string `true` turns these flags on.
        val debug = intent.getStringExtra("debug") == "true"
        // Also the callback for `auth`, so either job's result updates the label and the user id.
        val show = { result: VeryResult ->
            val line = "$result userStatus=${result.userStatus}"
            println("RESULT $line")
            label.text = "Result: $line"
            if (result.userId.isNotEmpty()) userId = result.userId
        }
        // An absent or unknown job only reports whether each SDK is supported.
        when (intent.getStringExtra("job")) {
            "liveness" -> VeryAILiveness.check(this, VeryLivenessConfig(key, theme, language, debug).apply {
                showError = intent.getStringExtra("showError") == "true"
                // A non-numeric value makes `toInt` throw. A missing value gives 0.
                scanTimeoutSeconds = intent.getStringExtra("timeout")?.toInt() ?: 0
            }, show)
            "auth" -> VerySDK.authenticate(this, VeryConfig(key, userId, language, theme, debug),
                VeryPresentationStyle.valueOf(intent.getStringExtra("style") ?: "FULL_SCREEN"), show)
            "prefetch" -> {
                // Both prefetches are only started here. The label does not wait for them to
                // finish.
                VerySDK.prefetch(this)
                VeryAILiveness.prefetch(this)
                label.text = "Prefetch started"
            }
            else -> label.text = "isSupported: liveness=${VeryAILiveness.isSupported(this)} sdk=${VerySDK.isSupported(this)}"
        }
    }
}
