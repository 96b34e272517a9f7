/*
 * Checks pieces of the SDK's shared layer one at a time under Robolectric: error codes and
 * messages, error sheet categories, language fallback, failure handling for requests and
 * telemetry, the loading overlay's lifetime, ISO expiry, per-key telemetry flags, config
 * parcelling, the log file and bundled assets. Each test works on the application context directly
 * and depends on no other test. The server test changes the base URL property and the default
 * uncaught-exception handler, and restores both in finally.
 */
package org.fensatra.sdk

import android.app.Activity
import android.app.Application
import android.graphics.Typeface
import android.os.Parcel
import app.error.ErrorPresentations
import app.error.ErrorReason
import app.error.InterTypefaces
import app.error.IsoDates
import app.error.TelemetryPrefs
import org.fensatra.sdk.internal.ErrorCode
import org.fensatra.sdk.internal.ErrorFactory
import org.fensatra.sdk.internal.LanguageUtils
import org.fensatra.sdk.internal.Logger
import org.fensatra.sdk.internal.SdkError
import org.fensatra.sdk.internal.SessionApi
import org.fensatra.sdk.internal.TelemetryReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class SharedLayerTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun errorFactoryMapsCodesToCodeAndMessage() {
        // Negative codes are network failures: -1009 maps to no internet, -1001 to a request
        // timeout and -1005 to a server error.
        assertEquals(ErrorCode.NO_INTERNET, ErrorFactory.buildErrorFromCode(context, -1009, "x", null).code)
        assertEquals(ErrorCode.REQUEST_TIMEOUT, ErrorFactory.buildErrorFromCode(context, -1001, "x", null).code)
        assertEquals(ErrorCode.SERVER_ERROR, ErrorFactory.buildErrorFromCode(context, -1005, "x", null).code)
        // 5008 maps to an invalid API key, and the server's text is replaced by the generic
        // support message.
        val known = ErrorFactory.buildErrorFromCode(context, 5008, "server text", null)
        assertEquals(SdkError(ErrorCode.SDK_API_KEY_INVALID, "Something went wrong. Please contact support."), known)
        // buildErrorWithMessage keeps the message it is given.
        assertEquals("Key revoked", ErrorFactory.buildErrorWithMessage(context, ErrorCode.SDK_API_KEY_REVOKED, "Key revoked").message)
        // An unknown code becomes UNKNOWN_ERROR with the request id added in parentheses, as in
        // "Odd failure (ABC123)".
        val unknown = ErrorFactory.buildErrorFromCode(context, 777, "Odd failure", "ABC123")
        assertEquals(ErrorCode.UNKNOWN_ERROR, unknown.code)
        assertEquals("Odd failure (ABC123)", unknown.message)
    }

    @Test
    fun errorSheetFollowsErrorKind() {
        // Builds each error with its default message and reads the category the error sheet files
        // it under.
        fun reason(code: ErrorCode) = ErrorPresentations.forError(ErrorFactory.buildError(context, code)).category
        assertEquals(ErrorReason.CONNECTION, reason(ErrorCode.NO_INTERNET))
        assertEquals(ErrorReason.PALM_MISMATCH, reason(ErrorCode.SDK_VERIFICATION_FAILED))
        assertEquals(ErrorReason.SESSION_EXPIRED, reason(ErrorCode.SDK_NONCE_EXPIRED))
        assertEquals(ErrorReason.CAMERA_PERMISSION, reason(ErrorCode.CAMERA_PERMISSION_DENIED))
        assertEquals(ErrorReason.SETUP_ISSUE, reason(ErrorCode.SDK_API_KEY_INVALID))
        assertEquals(ErrorReason.SERVER_TRANSIENT, reason(ErrorCode.SERVER_ERROR))
    }

    @Test
    fun stringLookupFallsBackToDefault() {
        assertEquals("Scan your hand", LanguageUtils.getLocalizedString(context, "no_such_key", "Scan your hand"))
    }

    @Test
    fun languageRegionsFallBackToTheBaseLanguage() {
        // A region falls back to its base language, and an unknown language falls back to en.
        LanguageUtils.setLanguage("fr-CA")
        assertEquals("fr", LanguageUtils.language)
        LanguageUtils.setLanguage("xx-YY")
        assertEquals("en", LanguageUtils.language)
    }

    @Test
    fun serverFailuresReachTheCallerAndNotTheApp() {
        // A server on this machine that refuses every request with no body and no request id.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(403, -1); it.close() }
        server.start()
        // The base URL and the handler are saved so that finally can restore them even when an
        // assertion fails.
        val base = System.getProperty("verysdk.baseUrl")
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        val uncaught = AtomicReference<Throwable>()
        // Records any exception that escapes a thread, so the test can check that none did.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.set(e) }
        try {
            // Points the SDK at the local server, on the port the system picked for port 0.
            System.setProperty("verysdk.baseUrl", "http://127.0.0.1:${server.address.port}/v1/sdk")
            // The refusal is still an error, not a sent code.
            val sent = runBlocking { SessionApi.sendEmailCode("sk", "s_1", "a@example.com") }
            // The refusal comes back with an error and no data.
            assertNull(sent.data)
            assertTrue(sent.error != null)

            // An event whose post fails (nothing listens there any more) is dropped inside the SDK.
            server.stop(0)
            TelemetryReporter.init(context, "sk")
            TelemetryReporter.reportModelDownload("u", false, null, "x", 1, 1)
            // Gives the background post time to fail. A null value afterwards means the failure
            // never escaped as an uncaught exception.
            Thread.sleep(1500)
            assertNull(uncaught.get())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            // Leaves the property as it was found, cleared if it was unset.
            if (base == null) System.clearProperty("verysdk.baseUrl") else System.setProperty("verysdk.baseUrl", base)
            server.stop(0)
        }
    }

    @Test
    fun theLoadingOverlayIsLetGoWithItsScreen() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        LoadingView.show(screen.get(), null)
        screen.pause().stop().destroy()
        // Destroying the screen the overlay was shown on must clear LoadingView.instance.
        assertNull(LoadingView.instance)
    }

    @Test
    fun isoExpiry() {
        // A past timestamp is expired, one a minute ahead is not, and an unparseable string counts
        // as not expired.
        assertTrue(IsoDates.isExpired("2001-01-01T00:00:00.000Z"))
        assertFalse(IsoDates.isExpired(IsoDates.formatMillisAsIso(System.currentTimeMillis() + 60_000)))
        assertFalse(IsoDates.isExpired("not a date"))
    }

    @Test
    fun telemetryFlagIsStoredPerKeyAndFresh() {
        // Before anything is stored the flag is null and not fresh. Storing false for key-a makes
        // it fresh and leaves key-b unset.
        assertNull(TelemetryPrefs.getSendTelemetry(context, "key-a"))
        assertFalse(TelemetryPrefs.isTelemetryFresh(context, "key-a"))
        TelemetryPrefs.setSendTelemetry(context, "key-a", false)
        assertEquals(false, TelemetryPrefs.getSendTelemetry(context, "key-a"))
        assertTrue(TelemetryPrefs.isTelemetryFresh(context, "key-a"))
        assertNull(TelemetryPrefs.getSendTelemetry(context, "key-b"))
    }

    @Test
    fun configSurvivesParcel() {
        val config = VeryConfig("sk", "user-1", "fr", "dark", true, "ref-9")
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        // Rewinds so that createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0)
        val back = VeryConfig.CREATOR.createFromParcel(parcel)
        assertEquals(listOf("sk", "user-1", "fr", "dark", true, "ref-9"),
            listOf(back.sdkKey, back.userId, back.language, back.themeMode, back.debugLogging, back.clientReferenceId))
    }

    @Test
    fun loggerWritesFileOnlyWhenEnabled() {
        Logger.initLogFile(context)
        // External files dir, or filesDir when there is none.
        val file = File(context.getExternalFilesDir(null) ?: context.filesDir, "verysdk.log")
        // Deleted first so that its existence reflects only this test.
        file.delete()
        Logger.isEnabled = false
        Logger.debug("T", "hidden")
        assertFalse(file.exists())
        Logger.isEnabled = true
        Logger.warn("T", "shown")
        // Switched off again before reading, so later tests do not write to the file.
        Logger.isEnabled = false
        // Lines are written as level letter, tag and message, as in "W/T: shown".
        assertTrue(file.readText().contains("W/T: shown"))
    }

    @Test
    fun assetsShipAndFontsLoad() {
        for (name in listOf("close.png", "flashlight.png", "hand-palm.png", "powered-by-veryai.png", "loading-logo.png",
                "time-line.png", "warn.png", "left-hand-mask.png", "dot.png", "pointing.svg", "doubleL.svg",
                "wifi-off-line.png", "user-forbid-line.png", "result-error.svg")) {
            // AssetManager.open throws for a missing asset, so opening and closing each one proves
            // it ships.
            context.assets.open(name).close()
        }
        // Each Inter face must load as its own typeface and not as Typeface.DEFAULT.
        assertNotSame(Typeface.DEFAULT, InterTypefaces.getRegular(context))
        assertNotSame(Typeface.DEFAULT, InterTypefaces.getBold(context))
    }
}
