/*
 * Robolectric tests that drive the SDK's authentication flow end to end. They start
 * VerySDK.authenticate, move through the screens with Device (tap, type, settle) and assert on the
 * VeryResult values gathered in results. submitAfterEmail and verifyKnownUser skip the UI: they
 * call SessionApi and VerificationHandler directly under runBlocking, either to enrol users for a
 * later UI run or to check handler outcomes. Each test depends on setUp and tearDown: setUp resets
 * shared state and tearDown finishes every open activity, so a test never starts on a screen left
 * by another. Random addresses, palms and pictures keep enrolments from colliding between tests.
 */
package org.fensatra.sdk

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.fensatra.example.Device
import org.fensatra.example.StandIns
import org.fensatra.sdk.internal.AccountRestrictedResult
import org.fensatra.sdk.internal.JwtUtils
import org.fensatra.sdk.internal.RetryFromEmailInput
import org.fensatra.sdk.internal.RetryNewSession
import org.fensatra.sdk.internal.AccountPendingResult
import org.fensatra.sdk.internal.ScanSession
import org.fensatra.sdk.internal.ScanSubmitDelegateHolder
import org.fensatra.sdk.internal.SessionApi
import org.fensatra.sdk.internal.SuccessResult
import org.fensatra.sdk.internal.VerificationHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.random.Random

/**
 * The Robolectric runner supplies the application, package manager and main looper that the
 * shadows and Device act on.
 */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val device = Device()
    /**
     * Every result the authenticate callback delivers lands here. Tests clear it between runs and
     * mostly read results.single(), so a second delivery in one run fails the assertion.
     */
    private val results = ArrayList<VeryResult>()
    /**
     * Default SDK key for config and the direct SessionApi calls; tests pass " " or "sk_wrong" in
     * its place to reach error 5008.
     */
    private val key = "sk_local_standin_1"

    @Before
    fun setUp() {
        // StandIns is installed first, before the permission grant and the registry reset that
        // follow it.
        StandIns.install(app)
        // CAMERA is granted through the shadow application, so scan screens reached later find the
        // permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Drops any callback registered by an earlier test, such as those in the pending and
        // expired-nonce tests, so an old closure cannot collect a result.
        LivenessCallbackRegistry.clearCallback()
        // Taps are debounced against the uptime clock, which starts near zero here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @After
    fun tearDown() {
        // Finishing the top activity can uncover another one. settle(50) lets the finish take
        // effect before device.top is read again, and the loop ends only when no activity remains.
        while (device.top != null) {
            device.top?.finish()
            device.settle(50)
        }
        // Clears the picture path set by showOwnPicture, so a later test cannot reuse it.
        System.clearProperty("verysdk.camera.image")
    }

    /**
     * Only the user id and the key vary between tests; "en" and "light" are passed as fixed
     * arguments.
     */
    private fun config(userId: String? = null, sdkKey: String = key) = VeryConfig(sdkKey, userId, "en", "light")

    private fun authenticate(userId: String? = null, style: VeryPresentationStyle = VeryPresentationStyle.FULL_SCREEN, sdkKey: String = key) {
        VerySDK.authenticate(app, config(userId, sdkKey), style) { results += it }
    }

    /**
     * Settles in 100 ms steps until done() holds or the wall-clock budget runs out. The final
     * assert checks done() once more, so a timeout fails with the top activity's class name and
     * every visible text.
     */
    private fun settleUntil(maxMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + maxMs
        while (!done() && System.currentTimeMillis() < end) device.settle(100)
        assertTrue("timed out on ${device.top?.javaClass?.simpleName}: ${texts()}", done())
    }

    /**
     * Walks the decor view depth-first. Button extends TextView, so button labels are collected
     * too. With no top activity the list is empty.
     */
    private fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        device.top?.window?.decorView?.let { walk(it) }
        return out
    }

    /**
     * Matches substrings, so "Resend code" also matches the countdown label "Resend code in…"; the
     * resend test checks both for that reason.
     */
    private fun shows(text: String) = texts().any { it.contains(text) }

    /** The error sheet's button: the last control with that text, above the screen's own. */
    private fun tapSheet(name: String) = device.controls().last { it.first == name }.second.performClick()

    /**
     * 64 random bytes encode to 88 Base64 characters (22 groups of 4), with NO_WRAP keeping out
     * line breaks. Two calls are practically never equal, so each result is a palm no one has
     * enrolled.
     */
    private fun randomPalm() = Base64.encodeToString(Random.nextBytes(64), Base64.NO_WRAP)

    /** A picture only this test shows, so its palm template is enrolled for no one else. */
    private fun showOwnPicture() {
        val file = File.createTempFile("palm", ".png").apply { deleteOnExit() }
        // Alpha 0xFF is ORed with a random 24-bit RGB value, giving 256 opaque colours. Unfiltered
        // scaling to 480×640 turns each one into a sharp 30×40 pixel block.
        val blocks = IntArray(16 * 16) { 0xFF000000.toInt() or Random.nextInt(0x1000000) }
        Bitmap.createScaledBitmap(Bitmap.createBitmap(blocks, 16, 16, Bitmap.Config.ARGB_8888), 480, 640, false)
            .compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        // The path is published through the verysdk.camera.image property, which tearDown clears.
        System.setProperty("verysdk.camera.image", file.path)
    }

    /** The e-mail step through the SDK's own client, then [submit]'s captures through the handler. */
    private fun submitAfterEmail(email: String, palms: List<String>, enteredViaEmail: Boolean = false) = runBlocking {
        // Creates the session with no user id; data!! fails the test at once if the call returns
        // no data.
        val s = SessionApi.createSession(key, null, null).data!!
        // The code must be sent before verifyEmail, because StandIns.latestCode reads the code
        // just sent to that address.
        assertEquals(true, SessionApi.sendEmailCode(key, s.sessionId, email).data)
        val v = SessionApi.verifyEmail(key, s.sessionId, email, StandIns.latestCode(email)!!).data!!
        // Ids and nonce come from the created session, but flow and userStatus come from the
        // e-mail verification, since the address decides them.
        val session = ScanSession(s.sessionId, s.nonce, s.nonceExpiresAt, v.flow, v.userStatus, enteredViaEmail)
        // The returned outcome (SuccessResult, RetryFromEmailInput, RetryNewSession and so on) is
        // cast by the tests to check which route the handler chose.
        VerificationHandler(app, config()).submit(session, palms, key, null)
    }

    /**
     * The session is created with the user id, so flow and status come straight from
     * createSession; a single palm is submitted.
     */
    private fun verifyKnownUser(userId: String, palm: String, enteredViaEmail: Boolean = false) = runBlocking {
        val s = SessionApi.createSession(key, userId, null).data!!
        val session = ScanSession(s.sessionId, s.nonce, s.nonceExpiresAt, s.flow, s.userStatus, enteredViaEmail)
        VerificationHandler(app, config(userId)).submit(session, listOf(palm), key, null)
    }

    /**
     * Each settleUntil waits for the next screen before the following tap or typing, so input
     * never goes to the previous screen.
     */
    private fun toEmailCodeScreen(email: String) {
        settleUntil { shows("would like to verify you") }
        device.tap("Continue")
        settleUntil { device.top is EmailInputActivity }
        device.type(email)
        device.tap("Continue")
        settleUntil { device.top is EmailVerifyActivity }
    }

    @Test
    fun consentShowsTheAppNameAndCloseCancels() {
        // One full run per presentation style; clearing results keeps single() about that style's
        // run.
        for (style in VeryPresentationStyle.values()) {
            results.clear()
            authenticate(style = style)
            settleUntil { shows("Stand-in Demo App would like to verify you") }
            val consent = device.top!!
            // The partner logo from the app info (fetched once, then from its cache file).
            settleUntil { consent.findViewById<ImageView>(android.R.id.icon)?.drawable != null }
            // Close on the consent screen delivers "cancelled" with error "6104", and the
            // activity's result code also reads as cancelled.
            device.tap("Close")
            settleUntil(3000) { results.isNotEmpty() }
            assertEquals("cancelled", results.single().code)
            assertEquals("6104", results.single().error)
            assertTrue(VerySDK.isVerificationCancelled(shadowOf(consent).resultCode))
            // Lets the closed consent screen finish before the next style starts.
            device.settle()
        }
    }

    @Test
    fun supportFollowsTheDevice() {
        val packages = shadowOf(app.packageManager)
        // With both camera features off the device is unsupported.
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, false)
        assertFalse(VerySDK.isSupported(app))
        // CAMERA_ANY is turned back on and total memory set to 4096 × 1048576 = 4,294,967,296
        // bytes; the L suffix keeps the product from overflowing Int.
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4096L * 1048576 })
        // The deprecated isSupport must agree with isSupported.
        @Suppress("DEPRECATION")
        assertTrue(VerySDK.isSupported(app) && VerySDK.isSupport(app))
        // The engine bundled with the app is used: nothing is downloaded.
        VerySDK.prefetch(app)
        assertFalse(File(app.filesDir, "very_sdk/native/v4/arm64-v8a/libPalmAPISaas.so").exists())
    }

    @Test
    fun keyErrors() {
        // A blank key is refused at once: error 5008, and no activity is started.
        authenticate(sdkKey = " ")
        assertEquals("5008", results.single().error)
        assertTrue(shadowOf(app).peekNextStartedActivity() == null)

        results.clear()
        // A wrong key still opens AuthActivity; the refusal shows up on the error sheet instead.
        authenticate(sdkKey = "sk_wrong")
        settleUntil { device.top is AuthActivity }
        device.settle()
        // Once an earlier run has loaded the app info, the key is refused at Continue instead.
        if (!shows("Please get in touch")) device.tap("Continue")
        settleUntil { shows("Please get in touch") }
        tapSheet("Close")
        settleUntil(3000) { results.isNotEmpty() }
        assertEquals("error", results.single().code)
        assertEquals("5008", results.single().error)
    }

    @Test
    fun pendingAndRestrictedAddressesSeeTheirScreens() {
        authenticate()
        // The pending address leads to AccountPendingActivity, and Dismiss there reports
        // cancelled.
        toEmailCodeScreen("pending@example.com")
        device.type(StandIns.latestCode("pending@example.com")!!)
        settleUntil { device.top is AccountPendingActivity }
        assertTrue(shows("We're completing your registration"))
        device.tap("Dismiss")
        settleUntil(3000) { results.isNotEmpty() }
        assertEquals("cancelled", results.single().code)

        results.clear()
        authenticate()
        toEmailCodeScreen("restricted@example.com")
        device.type(StandIns.latestCode("restricted@example.com")!!)
        settleUntil { device.top is AccountRestrictedActivity }
        // Contact support starts a view intent for the support link but delivers no result; only
        // Dismiss does, with 5017 and status "restricted".
        device.tap("Contact support")
        assertEquals("https://vendor.example/support", shadowOf(app).nextStartedActivityForResult.intent.dataString)
        assertTrue(results.isEmpty())
        device.tap("Dismiss")
        settleUntil(3000) { results.isNotEmpty() }
        assertEquals("5017", results.single().error)
        assertEquals("restricted", results.single().userStatus)
    }

    @Test
    fun knownUserGoesToTheScanWithTheSessionAndAnotherPalmDoesNotMatch() {
        // Enrols four random palms through the handler; the signed token's subject must equal the
        // returned user id.
        val enrolled = submitAfterEmail("known-${Random.nextInt()}@example.com", List(4) { randomPalm() }) as SuccessResult
        val userId = enrolled.result.userId
        assertEquals(userId, JwtUtils.extractSubject(enrolled.result.signedToken))

        // Given a known user id, Continue on consent goes straight to ScanActivity with no e-mail
        // step.
        authenticate(userId)
        settleUntil { shows("would like to verify you") }
        device.tap("Continue")
        settleUntil { device.top is ScanActivity }
        val extras = device.top!!.intent
        assertEquals("verification", extras.getStringExtra("session_flow"))
        assertTrue(extras.getStringExtra("session_id")!!.startsWith("s_"))
        assertTrue(extras.getStringExtra("session_nonce")!!.isNotEmpty())
        // The nonce expiry is an ISO-8601 UTC timestamp, hence the trailing Z.
        assertTrue(extras.getStringExtra("session_nonce_expires_at")!!.endsWith("Z"))
        // The camera's palm is not the enrolled one.
        settleUntil { shows("That didn't match") }
    }

    @Test
    fun newUserProvesTheEmailIsEnrolledAndThenVerified() {
        // Set before the flow starts, so this run's camera picture is unique and enrols a fresh
        // template.
        showOwnPicture()
        val email = "new-${Random.nextInt()}@example.com"
        authenticate()
        toEmailCodeScreen(email)
        // Picks "999999" unless that is the real code, then "888888"; the two differ, so the typed
        // code is always wrong.
        device.type("999999".takeIf { it != StandIns.latestCode(email) } ?: "888888")
        settleUntil { shows("Code is incorrect.") }
        device.type(StandIns.latestCode(email)!!)
        settleUntil { device.top is ScanActivity }
        val scan = device.top!!
        // The outcome screen waits for Done before the result is delivered.
        settleUntil(60_000) { shows("Palms registered") }
        // Nothing is delivered while the outcome screen waits for Done.
        assertTrue(results.isEmpty())
        device.tap("Done")
        settleUntil(3000) { results.isNotEmpty() }
        val enrolled = results.single()
        assertEquals("success", enrolled.code)
        assertTrue(VerySDK.isVerificationSuccess(shadowOf(scan).resultCode))
        assertEquals(enrolled.userId, JwtUtils.extractSubject(enrolled.signedToken))

        results.clear()
        // A second run with the new user id and the same picture ends in "Verified".
        authenticate(enrolled.userId)
        settleUntil { shows("would like to verify you") }
        device.tap("Continue")
        settleUntil(30_000) { shows("Verified") }
        device.tap("Done")
        settleUntil(3000) { results.isNotEmpty() }
        assertEquals("success", results.single().code)
        assertEquals(enrolled.userId, results.single().userId)
    }

    @Test
    fun resendWaitsForTheCooldownAndCloseCancels() {
        val email = "resend-${Random.nextInt()}@example.com"
        authenticate()
        toEmailCodeScreen(email)
        // Counts mails before the tap; tapping during the countdown must add none.
        val mails = StandIns.outbox.readLines().size
        device.tap("Resend code in")
        device.settle()
        assertEquals(mails, StandIns.outbox.readLines().size)
        // Waits up to 35 s until the label has lost its countdown suffix.
        settleUntil(35_000) { shows("Resend code") && !shows("Resend code in") }
        device.tap("Resend code")
        settleUntil { StandIns.outbox.readLines().size == mails + 1 }
        device.tap("Close")
        settleUntil(3000) { results.isNotEmpty() }
        assertEquals("cancelled", results.single().code)

        // Back on the e-mail entry, the address still cooling down is not sent again.
        results.clear()
        // In a new run the same address is still cooling down, so the hint shows and Continue
        // stays on EmailInputActivity.
        authenticate()
        settleUntil { shows("would like to verify you") }
        device.tap("Continue")
        settleUntil { device.top is EmailInputActivity }
        device.type(email)
        assertTrue(shows("You can request a new code in"))
        device.tap("Continue")
        device.settle()
        assertTrue(device.top is EmailInputActivity)
        device.tap("Close")
        settleUntil(3000) { results.isNotEmpty() }
        assertEquals("cancelled", results.single().code)
    }

    @Test
    fun verificationOutcomes() {
        // palms[0] is used later to verify, and palms[1] is reused in the second enrolment.
        val palms = List(4) { randomPalm() }
        val first = "first-${Random.nextInt()}@example.com"
        val userId = (submitAfterEmail(first, palms) as SuccessResult).result.userId

        // Verified with no user id known: the id is the token's subject.
        val verified = verifyKnownUser(userId, palms[0]) as SuccessResult
        assertEquals(userId, verified.result.userId)
        assertEquals("approved", verified.result.userStatus)
        // A mismatch with attempts left is the SDK's own error; the way back follows the entry.
        assertEquals("5005", (verifyKnownUser(userId, randomPalm()) as RetryNewSession).error.codeValue)
        assertEquals("5005", (verifyKnownUser(userId, randomPalm(), enteredViaEmail = true) as RetryFromEmailInput).error.codeValue)
        // The server's attempt limit then gives its own error.
        assertEquals("5004", (verifyKnownUser(userId, randomPalm()) as RetryNewSession).error.codeValue)

        // A palm already enrolled sends the next user back to the e-mail entry, naming the address.
        val linked = submitAfterEmail("second-${Random.nextInt()}@example.com", listOf(randomPalm(), palms[1], randomPalm(), randomPalm()))
        assertEquals("Your palm is linked to $first", (linked as RetryFromEmailInput).bodyOverride)

        // The restricted address yields AccountRestrictedResult instead of a success.
        assertTrue(submitAfterEmail("restricted@example.com", List(4) { randomPalm() }) is AccountRestrictedResult)
    }

    @Test
    fun pendingEnrolmentIsPolledThenOpensThePendingScreen() {
        // Start time for the elapsed-time check below.
        val started = System.currentTimeMillis()
        val pending = submitAfterEmail("pending@example.com", List(4) { randomPalm() }) as AccountPendingResult
        // Five status polls, two seconds apart, all still pending.
        assertTrue(System.currentTimeMillis() - started >= 10_000)
        val userId = pending.intent.getStringExtra("user_id")!!
        assertEquals("pending", pending.intent.getStringExtra("user_status"))

        // The pending screen pays out the enrolment it was given.
        LivenessCallbackRegistry.registerCallback { results += it }
        // Copies the pending intent's extras and points it at AccountPendingActivity.
        device.launch(Intent(pending.intent).setClass(app, AccountPendingActivity::class.java))
        device.settle()
        device.tap("Dismiss")
        settleUntil(3000) { results.isNotEmpty() }
        assertEquals("success", results.single().code)
        assertEquals(userId, results.single().userId)
        assertEquals("pending", results.single().userStatus)
        // Lets the pending screen finish before the next authenticate.
        device.settle()

        // Later, the same user is routed to the pending screen from the session alone.
        results.clear()
        // Reached from the session alone, the pending screen's Dismiss reports cancelled, unlike
        // the success above.
        authenticate(userId)
        settleUntil { shows("would like to verify you") }
        device.tap("Continue")
        settleUntil { device.top is AccountPendingActivity }
        device.tap("Dismiss")
        settleUntil(3000) { results.isNotEmpty() }
        assertEquals("cancelled", results.single().code)
    }

    @Test
    fun scanOutcomesAfterTheEmailStep() {
        // A mismatch after the e-mail step goes back to the e-mail entry.
        val email = "known-${Random.nextInt(1_000_000)}@example.com"
        // Enrols random palms for the address; the unique picture set next then cannot match them.
        assertTrue(submitAfterEmail(email, List(4) { randomPalm() }) is SuccessResult)
        showOwnPicture()
        authenticate()
        toEmailCodeScreen(email)
        device.type(StandIns.latestCode(email)!!)
        settleUntil { shows("That didn't match") }
        // After the e-mail step, Try again returns to EmailInputActivity.
        tapSheet("Try again")
        settleUntil { device.top is EmailInputActivity }

        // A restricted outcome of the submit opens the restricted screen, which owns the callback.
        val s = runBlocking { SessionApi.createSession(key, null, null).data!! }
        runBlocking { SessionApi.sendEmailCode(key, s.sessionId, "restricted@example.com") }
        runBlocking { SessionApi.verifyEmail(key, s.sessionId, "restricted@example.com", StandIns.latestCode("restricted@example.com")!!) }
        device.launch(Intent(app, ScanActivity::class.java).putExtra("config", config())
            .putExtra("session_id", s.sessionId).putExtra("session_nonce", s.nonce)
            .putExtra("session_nonce_expires_at", s.nonceExpiresAt).putExtra("session_flow", "registration"))
        settleUntil(30_000) { device.top is AccountRestrictedActivity }
    }

    @Test
    fun expiredNonceStartsOverAndFailedSessionsStopAfterThree() {
        // The delegate uses the wrong key, so every new session it opens is refused with 5008.
        ScanSubmitDelegateHolder.setDelegate(VerificationHandler(app, config(sdkKey = "sk_wrong")))
        LivenessCallbackRegistry.registerCallback { results += it }
        // The nonce expiry lies long in the past; randomPalm only serves as a random nonce.
        device.launch(Intent(app, ScanActivity::class.java)
            .putExtra("config", config(sdkKey = "sk_wrong"))
            .putExtra("session_id", "s_expired")
            .putExtra("session_nonce", randomPalm())
            .putExtra("session_nonce_expires_at", "2001-01-01T00:00:00.000Z")
            .putExtra("session_flow", "verification"))
        // The first sheet is for the expired nonce; Try again starts a new session.
        settleUntil { shows("If this issue continues") }
        tapSheet("Try again")
        // Each new session is refused (wrong key); the third failure ends the flow with it.
        repeat(2) {
            settleUntil { shows("Please get in touch") }
            tapSheet("Close")
            device.settle(500)
        }
        settleUntil { results.isNotEmpty() }
        assertEquals("5008", results.single().error)
        // After the last failure no sheet remains, and the delivered result carries an error
        // message.
        assertFalse(shows("Please get in touch"))
        assertNotEquals(null, results.single().errorMessage)
    }
}
