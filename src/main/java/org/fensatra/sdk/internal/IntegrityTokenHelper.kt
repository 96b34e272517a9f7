package org.fensatra.sdk.internal

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Helper for Play Integrity API.
 *
 * Pre-fetches integrity tokens in the background so they are ready when the
 * SDK needs them.
 */
internal object IntegrityTokenHelper {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later initialize calls
     * can still launch work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var tokenProvider: StandardIntegrityTokenProvider? = null

    private val initStarted = AtomicBoolean(false)

    /** Package name of the running app. */
    @Volatile var packageName: String? = null
        private set

    /**
     * Initialize Play Integrity and pre-fetch the first token.
     * The provider is prepared only once; later calls just fetch a fresh token.
     */
    fun initialize(context: Context) {
        // This is set on every call, even when the provider is already prepared.
        packageName = context.packageName

        if (tokenProvider != null) {
            // Already initialized — just fetch a fresh token
            scope.launch { fetchToken() }
            return
        }

        // Only one preparation runs at a time. A caller arriving during it returns at once, and
        // that run fetches the first token itself.
        if (!initStarted.compareAndSet(false, true)) return

        // The application context keeps the background job from holding on to an Activity.
        val appContext = context.applicationContext
        scope.launch {
            try {
                tokenProvider = prepareProvider(appContext)
                fetchToken()
            } catch (e: Throwable) {
                // Cleared on failure so that a later initialize call retries preparation.
                initStarted.set(false)
                Logger.logWarning("VendorSDK-Integrity", "Failed to prepare Play Integrity provider: ${e.message}")
            }
        }
    }

    private suspend fun prepareProvider(context: Context): StandardIntegrityTokenProvider {
        return suspendCancellableCoroutine { continuation ->
            val integrityManager = IntegrityManagerFactory.createStandard(context)

            // Google Cloud project number
            val request = PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(0L)
                .build()

            integrityManager.prepareIntegrityToken(request)
                .addOnSuccessListener { provider ->
                    continuation.resume(provider)
                }
                .addOnFailureListener { e ->
                    if (continuation.isActive) {
                        continuation.resumeWithException(e)
                    }
                }
        }
    }

    private suspend fun fetchToken() {
        // Does nothing until a provider exists. On failure, integrityToken keeps the last good
        // token.
        val provider = tokenProvider ?: return

        try {
            val token = requestToken(provider)
            integrityToken = token
        } catch (e: Throwable) {
            // Failures are logged and ignored.
            Logger.logWarning("VendorSDK-Integrity", "Play Integrity token request failed (ignored): ${e.message}")
        }
    }

    private suspend fun requestToken(provider: StandardIntegrityTokenProvider): String {
        return suspendCancellableCoroutine { continuation ->
            val request = StandardIntegrityTokenRequest.builder().build()

            provider.request(request)
                .addOnSuccessListener { response ->
                    continuation.resume(response.token())
                }
                .addOnFailureListener { e ->
                    if (continuation.isActive) {
                        continuation.resumeWithException(e)
                    }
                }
        }
    }

    /** Latest pre-fetched integrity token, or null if none is available yet. */
    @Volatile var integrityToken: String? = null
        private set
}
