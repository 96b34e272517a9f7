package org.fensatra.example

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import org.fensatra.liveness.VeryAILiveness
import org.fensatra.liveness.VeryLivenessConfig
import org.fensatra.sdk.VeryConfig
import org.fensatra.sdk.VeryResult

/** The host app: one screen that runs the job its intent names and shows the VeryResult it gets. */
class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val label = TextView(this).apply { text = "Host app"; textSize = 18f; setPadding(40, 80, 40, 40) }
        setContentView(label)
        val key = intent.getStringExtra("key") ?: ""
        val theme = intent.getStringExtra("theme") ?: "light"
        val show = { result: VeryResult ->
            val line = "$result userStatus=${result.userStatus}"
            println("RESULT $line")
            label.text = "Result: $line"
        }
        when (intent.getStringExtra("job")) {
            "liveness" -> VeryAILiveness.check(this, VeryLivenessConfig(key, themeMode = theme).apply {
                showError = intent.getStringExtra("showError") == "true"
                scanTimeoutSeconds = intent.getStringExtra("timeout")?.toInt() ?: 0
            }, show)
            else -> label.text = "isSupported: liveness=${VeryAILiveness.isSupported(this)}"
        }
    }
}
