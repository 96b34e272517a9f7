package app.error

import android.content.Context
import android.system.Os
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.fensatra.sdk.ScanActivity

/**
 * Locates libPalmAPISaas.so (bundled or cached) and downloads it on demand
 * from the CDN list, keyed only by Process.is64Bit().
 */
internal object NativeLibManager {

    // Primary CDN first, then the backup.
    private val urls = listOf(
        "https://assets.sdk-cdn.example/sdk/v2",
        "https://r2.assets.sdk-cdn.example/sdk/v2",
    )

    // Free-form scope (never cancelled) for background downloads.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    @Volatile private var readyDeferred: CompletableDeferred<Unit>? = null

    @Volatile private var bundledInvalid = false
    @Volatile private var cleanupDone = false

    private suspend fun downloadWithFallback(context: Context) {
        withContext(Dispatchers.IO) {
            var lastError: Throwable? = null
            buildLibraryUrls().forEachIndexed { index, url: String ->
                try {
                    downloadLibrary(context, url)
                    if (index > 0) {
                        FileLogger.logWarning(
                            "NativeLibManager",
                            "primary CDN failed; succeeded via backup #$index ($url)",
                        )
                    }
                    return@withContext
                } catch (e: Throwable) {
                    FileLogger.logWarning("NativeLibManager", "download failed from $url: ${e.message}")
                    lastError = e
                }
            }
            throw lastError ?: RuntimeException("native lib download failed: no URLs configured")
        }
    }

    /**
     * Build the download URLs for the current process ABI.
     */
    private fun buildLibraryUrls(): List<String> {
        val abi = if (android.os.Process.is64Bit()) "arm64-v8a" else "armeabi-v7a"
        return urls.map { "$it/$abi/libPalmAPISaas.so" }
    }

    /**
     * Cache location for the current ABI, under
     * `filesDir/very_sdk/native/v2/<abi>/`; the directory is created.
     */
    fun getCachedLibFile(context: Context): File {
        val abi = if (android.os.Process.is64Bit()) "arm64-v8a" else "armeabi-v7a"
        val dir = File(context.filesDir, "very_sdk/native/v2/$abi")
        dir.mkdirs()
        return File(dir, "libPalmAPISaas.so")
    }

    private fun downloadLibrary(context: Context, url: String) {
        val targetLibFile = getCachedLibFile(context)
        if (targetLibFile.exists()) {
            targetLibFile.delete()
        }
        // Stage download to a .tmp sibling; only rename on full success.
        val tmpFile = File(targetLibFile.parentFile, "libPalmAPISaas.so.tmp")
        if (tmpFile.exists()) {
            tmpFile.delete()
        }

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 120000
        connection.readTimeout = 120000
        connection.instanceFollowRedirects = true

        try {
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw RuntimeException("native lib download HTTP $responseCode")
            }
            val expectedLen = connection.contentLengthLong
            connection.inputStream.use { input ->
                tmpFile.outputStream().use { output ->
                    input.copyTo(output, bufferSize = 65536)
                }
            }
            val downloaded = tmpFile.length()
            if (downloaded == 0L) {
                tmpFile.delete()
                throw RuntimeException("native lib download produced empty file")
            }
            // Truncation detection: CDN may return a 200 with a
            // partial body. Compare actual count against declared
            // Content-Length rather than trusting ELF-header validation
            // alone (an early-truncated .so with a valid header would
            // otherwise slip through).
            if (expectedLen > 0 && downloaded != expectedLen) {
                tmpFile.delete()
                throw RuntimeException(
                    "native lib download truncated: got $downloaded, expected $expectedLen"
                )
            }
        } finally {
            connection.disconnect()
        }

        // Validate ELF before promoting.
        val reason = validateElfHeader(tmpFile)
        if (reason != null) {
            tmpFile.delete()
            throw RuntimeException("native lib invalid: $reason")
        }

        try {
            Os.rename(tmpFile.absolutePath, targetLibFile.absolutePath)
        } catch (e: Exception) {
            tmpFile.delete()
            throw RuntimeException("native lib download failed to rename to ${targetLibFile.path}", e)
        }
        FileLogger.logDebug("NativeLibManager", "native lib downloaded from $url to ${targetLibFile.path} (${targetLibFile.length()} bytes)")
    }

    /**
     * Sanity-check magic bytes + ELF class bits + e_machine so we never
     * install a non-ELF body or a library for the wrong ABI. Returns the
     * reason on mismatch, or null if the header fits this process.
     */
    private fun validateElfHeader(file: File): String? {
        if (file.length() < 20) return "file too short for ELF header"
        val header = ByteArray(20)
        file.inputStream().use { input ->
            var offset = 0
            while (offset < 20) {
                val read = input.read(header, offset, 20 - offset)
                if (read < 0) return "unexpected EOF reading ELF header"
                offset += read
            }
        }

        // 0-3: ELF magic
        if (header[0] != 0x7f.toByte()
            || header[1] != 0x45.toByte()
            || header[2] != 0x4c.toByte()   // 'L'
            || header[3] != 0x46.toByte()   // 'F'
        ) {
            return "not an ELF file (magic mismatch)"
        }

        // 4: EI_CLASS (1=32-bit, 2=64-bit)
        val elfClass = header[4].toInt() and 0xff
        // 18-19: e_machine (little-endian)
        val machine = (header[18].toInt() and 0xff) or
                ((header[19].toInt() and 0xff) shl 8)

        val runtime64 = android.os.Process.is64Bit()
        val fileIs64 = elfClass == 2
        if (fileIs64 != runtime64) {
            return "ELF class mismatch: file is ${if (fileIs64) 64 else 32}-bit, " +
                    "process is ${if (runtime64) 64 else 32}-bit"
        }

        // 0xB7 = EM_AARCH64, 0x28 = EM_ARM
        val expectedMachine = if (runtime64) 0xB7 else 0x28
        if (machine != expectedMachine) {
            return "ELF e_machine mismatch: file=$machine, expected=$expectedMachine"
        }

        return null
    }

    fun isAvailable(context: ScanActivity): Boolean =
        findUsableLibrary(context) != null

    fun getLibraryPath(context: ScanActivity): String? =
        findUsableLibrary(context)?.absolutePath

    fun startBackgroundDownload(context: Context) {
        cleanupStaleCache(context)
        // Nothing to do when a usable bundled or cached library exists.
        if (findUsableLibrary(context) != null) return
        val appCtx = context.applicationContext
        scope.launch {
            runCatching { awaitReady(appCtx) }
        }
    }

    suspend fun awaitReady(context: Context) {
        cleanupStaleCache(context)
        // Usable bundled or cached lib? Bypass the CDN download entirely.
        if (findUsableLibrary(context) != null) return
        FileLogger.logDebug(
            "NativeLibManager",
            "awaitReady: downloading; primary=${buildLibraryUrls().first()}",
        )
        val appCtx = context.applicationContext
        val deferred = mutex.withLock {
            readyDeferred ?: CompletableDeferred<Unit>().also { d ->
                readyDeferred = d
                scope.launch {
                    try {
                        downloadWithFallback(appCtx)
                        d.complete(Unit)
                    } catch (e: Throwable) {
                        d.completeExceptionally(e)
                    } finally {
                        // Don't poison future calls with a failed deferred.
                        // Re-check identity to avoid clearing a successor that's
                        // already replaced us.
                        mutex.withLock {
                            if (readyDeferred === d) {
                                readyDeferred = null
                            }
                        }
                    }
                }
            }
        }
        deferred.await()
    }

    /**
     * One-shot per process; cheap to call repeatedly. Deletes everything
     * under `very_sdk/native` except the `v2` directory.
     */
    private fun cleanupStaleCache(context: Context) {
        if (cleanupDone) return
        synchronized(this) {
            if (cleanupDone) return
            cleanupDone = true
        }
        try {
            val baseDir = File(context.filesDir, "very_sdk/native")
            baseDir.listFiles()?.forEach { child ->
                if (child.isDirectory && child.name == "v2") return@forEach
                child.deleteRecursively()
            }
        } catch (t: Throwable) {
            // Best-effort cleanup; never break the caller.
            FileLogger.logWarning("NativeLibManager", "cleanupStaleCache failed: ${t.message}")
        }
    }

    private fun findUsableLibrary(context: Context): File? {
        val bundled = File(context.applicationInfo.nativeLibraryDir, "libPalmAPISaas.so")
        if (bundled.exists() && bundled.length() > 0L) {
            val reason = validateElfHeader(bundled)
            if (reason == null) return bundled
            markBundledInvalid(reason)
        }
        val cached = getCachedLibFile(context)
        if (cached.exists() && cached.length() > 0L) return cached
        return null
    }

    private fun markBundledInvalid(reason: String) {
        if (bundledInvalid) return
        synchronized(this) {
            if (bundledInvalid) return
            FileLogger.logError(
                "NativeLibManager",
                "bundled libPalmAPISaas.so invalid: $reason — falling back to CDN",
            )
            bundledInvalid = true
        }
    }

}
