package org.fensatra.sdk.internal

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.fensatra.sdk.ScanActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Manages the download, validation, caching, and lifecycle of palm scanning native libraries.
 *
 * Download strategy:
 * - Try the primary CDN first
 * - Fall back to the secondary CDN if the primary fails
 *
 * Storage: filesDir/very_sdk/native/v4/{abi}/libPalmAPISaas.so
 * - ABI + version isolated directory structure
 *
 * Security:
 * - ELF magic + e_machine validation
 * - SHA-256 pin check (when published)
 * - Downloads go to .tmp then atomic rename
 *
 * Lifecycle:
 * - prefetch() — non-blocking download trigger
 * - awaitReady() — suspends until library is available (download + validation)
 * - clearReadyDeferred() — reset so a later call can retry
 */
internal object NativeLibManager {

    /** Storage directory version. Bump to force a clean download. */
    private const val STORAGE_VERSION = "v4"
    /**
     * The same file name is used for the bundled copy, the cached copy, the ".tmp" download and
     * the last segment of every CDN URL.
     */
    private const val LIB_FILENAME = "libPalmAPISaas.so"

    /**
     * CDN base URLs, in priority order. Each entry is joined with
     * `/{version}/{abi}/libPalmAPISaas.so` at runtime. With the `verysdk.baseUrl` setting, the
     * engine comes from that base instead.
     */
    private val baseUrls get() = System.getProperty("verysdk.baseUrl")?.let { listOf(VerySDKRuntime.getBaseUrl()) } ?: listOf(
        "https://assets.vendor.example/sdk",
        "https://r2.assets.vendor.example/sdk"
    )

    /**
     * SHA-256 pins keyed by ABI directory name. Empty/null = skip verification
     * and accept on ELF validation only.
     */
    private val sha256Pins: Map<String, String?> = mapOf(
        "arm64-v8a" to "cff11f2735cf4f8efc46df36e1c49e78b1fc256b3a345d4e2ddc8d2090a9a1d2",
        "armeabi-v7a" to "5fd4880a6d8bdb50bf495aec2087249cd3dee28c8afedf53a5638b249e80802d"
    )

    // Coroutine scope for SDK internal lifecycle — not cancelled by Activity destruction.
    // SupervisorJob ensures one failed child doesn't cancel the scope or other children.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Non-null while a download is pending or after it has succeeded. A failed download clears it,
     * so the next awaitReady starts a fresh attempt.
     */
    @Volatile
    private var readyDeferred: CompletableDeferred<Unit>? = null
    /**
     * Guards creating and clearing readyDeferred so that concurrent awaitReady callers share one
     * download.
     */
    private val mutex = Mutex()

    /** Set once the bundled lib has failed ELF validation; keeps the warning one-shot. */
    @Volatile
    private var bundledInvalid = false

    /**
     * One-shot cleanup guard: stale version directories are removed only once per process.
     */
    @Volatile
    private var cleanupDone = false

    /** Return the local file for the current ABI. */
    private fun getNativeLibFile(context: Context): File {
        // The ABI follows the process bitness, not the device, so a 32-bit process on a 64-bit
        // device uses armeabi-v7a.
        val abi = if (android.os.Process.is64Bit()) "arm64-v8a" else "armeabi-v7a"
        val dir = File(context.filesDir, "very_sdk/native/$STORAGE_VERSION/$abi")
        // Creates the directory as a side effect, so the .tmp sibling can be written without a
        // separate mkdirs.
        dir.mkdirs()
        return File(dir, LIB_FILENAME)
    }

    /** Ordered list of CDN URLs to try; primary first, fallback second. */
    private fun buildCandidateUrls(): List<String> {
        val abi = if (android.os.Process.is64Bit()) "arm64-v8a" else "armeabi-v7a"
        return baseUrls.map { "$it/$STORAGE_VERSION/$abi/$LIB_FILENAME" }
    }

    /** Report the outcome and duration of one download attempt. */
    private fun reportAttempt(url: String, error: Throwable?, attempt: Int, startedAt: Long) {
        // Only NativeLibDownloadException carries an HTTP status; other errors report a null
        // status. Duration is in milliseconds, truncated to Int.
        TelemetryReporter.reportModelDownload(
            url,
            error == null,
            (error as? NativeLibDownloadException)?.httpStatus,
            error?.message,
            (System.currentTimeMillis() - startedAt).toInt(),
            attempt
        )
    }

    /** Try each candidate URL in order on the IO dispatcher until one download succeeds. */
    private suspend fun initOnIo(context: Context) {
        withContext(Dispatchers.IO) {
            var lastError: Throwable? = null
            // Attempt numbers start at 1: the primary is 1 and the fallback is 2.
            for ((index, url) in buildCandidateUrls().withIndex()) {
                val startedAt = System.currentTimeMillis()
                try {
                    downloadLibrary(context, url)
                    reportAttempt(url, null, index + 1, startedAt)
                    // Stops at the first URL that downloads and validates; later URLs are not
                    // tried.
                    return@withContext
                } catch (e: Exception) {
                    reportAttempt(url, e, index + 1, startedAt)
                    lastError = e
                }
            }
            // Only the last URL's error is rethrown; earlier errors reach telemetry only. baseUrls
            // is non-empty, so lastError is set whenever the loop ends without returning.
            throw checkNotNull(lastError)
        }
    }

    /**
     * Download the library from [url] (with redirect following).
     */
    private fun downloadLibrary(context: Context, url: String) {
        // Any existing cached copy is deleted before the request. If every attempt fails,
        // findLibrary then finds no cached file.
        val dest = getNativeLibFile(context)
        if (dest.exists()) {
            dest.delete()
        }

        // The temporary file sits in the same directory, so the rename below stays within one
        // filesystem.
        val tmp = File(dest.parentFile, "$LIB_FILENAME.tmp")
        if (tmp.exists()) {
            tmp.delete()
        }

        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 120_000
            readTimeout = 120_000
            instanceFollowRedirects = true
        }
        val contentLength: Long
        try {
            // Reading responseCode sends the request. With redirects followed, this is the status
            // of the final hop.
            val status = conn.responseCode
            if (status !in 200..299) {
                throw NativeLibDownloadException(status)
            }
            // This is -1 when the server sends no Content-Length, which skips the size check
            // below.
            contentLength = conn.contentLengthLong
            conn.inputStream.use { input ->
                tmp.outputStream().use { output ->
                    input.copyTo(output, 65536)
                }
            }
        } finally {
            // Also runs when the status check or the copy throws, so the connection is released
            // before the exception propagates.
            conn.disconnect()
        }

        val downloadedSize = tmp.length()
        if (downloadedSize == 0L) {
            tmp.delete()
            throw RuntimeException("native lib download produced empty file")
        }
        // Example: a Content-Length of 4,194,304 with 4,000,000 bytes on disk counts as truncated.
        if (contentLength > 0 && downloadedSize != contentLength) {
            tmp.delete()
            throw RuntimeException(
                "native lib download truncated: got $downloadedSize, expected $contentLength"
            )
        }

        // Local validations are structural failures — fail loud.
        validateElf(tmp)?.let { error ->
            tmp.delete()
            throw RuntimeException("native lib invalid: $error")
        }
        verifySha256(tmp)?.let { error ->
            tmp.delete()
            throw RuntimeException("native lib integrity check failed: $error")
        }
        try {
            // The rename replaces dest in one step, so findLibrary never sees a partly written
            // library.
            android.system.Os.rename(tmp.absolutePath, dest.absolutePath)
        } catch (e: Exception) {
            tmp.delete()
            throw RuntimeException("native lib download failed to rename to ${dest.path}", e)
        }
        Logger.info(
            "NativeLibManager",
            "native lib downloaded from $url to ${dest.path} (${dest.length()} bytes)"
        )
    }

    /**
     * Verify SHA-256 of [file] against the pin for the current ABI @ [STORAGE_VERSION].
     * Returns null on success or missing pin; an error string on mismatch.
     *
     * A missing pin is logged as a warning.
     */
    private fun verifySha256(file: File): String? {
        // Must pick the same ABI as getNativeLibFile, so the pin checked belongs to the file
        // actually downloaded.
        val abi = if (android.os.Process.is64Bit()) "arm64-v8a" else "armeabi-v7a"
        val expected = sha256Pins[abi]
        // A blank pin counts as missing, and the file is accepted on the ELF checks alone.
        if (expected.isNullOrBlank()) {
            Logger.warn(
                "NativeLibManager",
                "no SHA-256 pin for $abi @ $STORAGE_VERSION — accepting on ELF validation only"
            )
            return null
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Lower-case hex with two characters per byte, so 32 bytes give 64 characters.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // The comparison ignores case, so pins may be stored in upper or lower case.
        if (!actual.equals(expected, ignoreCase = true)) {
            return "SHA-256 mismatch: got $actual, expected ${expected.lowercase()}"
        }
        return null
    }

    /**
     * Validates ELF magic bytes, class and e_machine for a file.
     * Returns null on success, or an error message on failure.
     */
    private fun validateElf(file: File): String? {
        // 20 bytes cover e_ident (16 bytes) plus e_type (2) and e_machine (2).
        if (file.length() < 20) return "file too short for ELF header"
        val header = ByteArray(20)
        file.inputStream().use { input ->
            var total = 0
            // read may return fewer bytes than requested, so this loops until all 20 header bytes
            // are filled.
            while (total < 20) {
                val n = input.read(header, total, 20 - total)
                if (n < 0) return "unexpected EOF reading ELF header"
                total += n
            }
        }
        if (header[0] != 0x7F.toByte() ||
            header[1] != 'E'.code.toByte() ||
            header[2] != 'L'.code.toByte() ||
            header[3] != 'F'.code.toByte()
        ) {
            return "not an ELF file (magic mismatch)"
        }
        // EI_CLASS is at offset 4: 1 means 32-bit and 2 means 64-bit. Any other value is treated
        // as 32-bit here.
        val elfClass = header[4].toInt() and 0xFF
        // e_machine is read as a little-endian 16-bit value at offsets 18–19; for example, bytes
        // 0xB7 0x00 give 183.
        val eMachine = (header[18].toInt() and 0xFF) or
            ((header[19].toInt() and 0xFF) shl 8)
        val is64 = android.os.Process.is64Bit()
        val fileIs64 = elfClass == 2
        if (fileIs64 != is64) {
            return "ELF class mismatch: file is ${if (fileIs64) 64 else 32}-bit, " +
                "process is ${if (is64) 64 else 32}-bit"
        }
        val expectedMachine = if (is64) 183 else 40 // EM_AARCH64 : EM_ARM
        if (eMachine != expectedMachine) {
            return "ELF e_machine mismatch: file=$eMachine, expected=$expectedMachine"
        }
        return null
    }

    /** Check if a valid native library is available (bundled or cached). */
    fun isAvailable(context: ScanActivity): Boolean = findLibrary(context) != null

    /** Get the absolute file path to the native library, or null. */
    fun getLibraryPath(context: ScanActivity): String? = findLibrary(context)?.absolutePath

    /**
     * Kick off a background download without blocking. Calls share the pending
     * download, and are no-ops if the library is already present.
     */
    fun prefetch(context: Context) {
        // Runs before the presence check, so stale versions are removed even when a library is
        // already available.
        cleanupStaleCache(context)
        if (findLibrary(context) != null) return
        val appCtx = context.applicationContext
        // The application context keeps the background job from holding an Activity. Failures are
        // swallowed here and surface on a later awaitReady.
        scope.launch { runCatching { awaitReady(appCtx) } }
    }

    /**
     * Suspend until the library is ready, downloading if needed.
     */
    suspend fun awaitReady(context: Context) {
        cleanupStaleCache(context)
        if (findLibrary(context) != null) return

        // Only logged; the download itself tries every candidate URL.
        val primary = buildCandidateUrls().first()
        Logger.info("NativeLibManager", "awaitReady: downloading; primary=$primary")

        val appCtx = context.applicationContext
        val deferred = mutex.withLock {
            // Only the first caller creates the deferred and launches the download; later callers
            // await the same deferred.
            readyDeferred ?: CompletableDeferred<Unit>().also { d ->
                readyDeferred = d
                // Launched in the SDK scope, so cancelling a waiting caller does not cancel the
                // download.
                scope.launch {
                    try {
                        initOnIo(appCtx)
                        d.complete(Unit)
                    } catch (t: Throwable) {
                        // Cleared before completing exceptionally, so a caller that retries after
                        // this failure starts a new download. The identity check keeps any newer
                        // deferred in place.
                        mutex.withLock {
                            if (readyDeferred === d) readyDeferred = null
                        }
                        d.completeExceptionally(t)
                    }
                }
            }
        }
        // Every waiter gets the download's last error rethrown.
        deferred.await()
    }

    /**
     * Clear the pending deferred so a future call can restart.
     */
    fun clearReadyDeferred() {
        // Written outside the mutex. A download already in flight keeps running and completes its
        // own deferred.
        readyDeferred = null
    }

    /**
     * Deletes everything under the native directory except the current [STORAGE_VERSION] directory.
     */
    private fun cleanupStaleCache(context: Context) {
        // Fast path. The synchronized block lets only one thread run the cleanup, even if several
        // pass this check.
        if (cleanupDone) return
        synchronized(this) {
            if (cleanupDone) return
            // Set before deleting, so a failed cleanup is not retried in this process.
            cleanupDone = true
        }
        try {
            val root = File(context.filesDir, "very_sdk/native")
            // listFiles returns null when the root does not exist yet or cannot be listed.
            val dirs = root.listFiles() ?: return
            for (d in dirs) {
                // A plain file named like the current version is deleted as well.
                if (d.isDirectory && d.name == STORAGE_VERSION) continue
                d.deleteRecursively()
            }
        } catch (t: Throwable) {
            Logger.warn("NativeLibManager", "cleanupStaleCache failed: ${t.message}")
        }
    }

    /**
     * Locate a validated native library. Checks the bundled copy first, then the
     * download-cache. Logs once if the bundled file fails ELF validation.
     */
    private fun findLibrary(context: Context): File? {
        // A bundled copy that passes the ELF checks wins over the cache; it is not checked against
        // a SHA-256 pin.
        val bundled = File(context.applicationInfo.nativeLibraryDir, LIB_FILENAME)
        if (bundled.exists() && bundled.length() > 0) {
            val err = validateElf(bundled)
            if (err == null) return bundled
            markBundledInvalid(err)
        }
        val cached = getNativeLibFile(context)
        // Only existence and size are checked here; the cached copy was validated before its
        // rename.
        if (cached.exists() && cached.length() > 0) return cached
        return null
    }

    private fun markBundledInvalid(reason: String) {
        // Double-checked, so the error is logged once per process even under concurrent lookups.
        if (bundledInvalid) return
        synchronized(this) {
            if (bundledInvalid) return
            bundledInvalid = true
            Logger.error(
                "NativeLibManager",
                "bundled libPalmAPISaas.so invalid: $reason — falling back to CDN"
            )
        }
    }
}
