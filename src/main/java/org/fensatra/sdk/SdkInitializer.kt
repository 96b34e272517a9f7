/*
 * Sets a process-wide initialized flag once, and later calls to initialize return at once. The
 * first call reads the package name and Android release into locals, ignoring any exception, then
 * sets the flag.
 */
package org.fensatra.sdk

import android.content.Context
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object SdkInitializer {

    /**
     * Runs on the IO dispatcher with a SupervisorJob, so one failing child coroutine does not
     * cancel the others or the scope.
     */
    private val sdkScope = CoroutineScope(
        Dispatchers.IO + SupervisorJob()
    )

    @Volatile
    private var initialized = false

    private val configCache = ConcurrentHashMap<String, Deferred<org.fensatra.sdk.config.VerifyConfig?>>()

    fun initialize(context: Context) {
        if (initialized) return

        val appContext = context.applicationContext

        try {
            val packageName: String = appContext.packageName
        } catch (e: Exception) {
            // Ignore errors during package info retrieval
        }

        try {
            val androidVersion = Build.VERSION.RELEASE
        } catch (e: Exception) {
            // Ignore errors during device info retrieval
        }

        initialized = true
    }
}
