/*
 * Drives the liveness SDK end to end under Robolectric: each test starts a check or a screen,
 * moves the device on with settle, tap, launch or back, and reads what reached the caller from the
 * shared results list. setUp must run first so that every test has the camera permission, a paused
 * choreographer and an empty callback registry. tearDown finishes every open screen and clears the
 * picture property. The camera reads that property at each bind, which is how showBlankPicture
 * gives a scan with no palm in it.
 */
package org.fensatra.sdk

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.DeviceCamera
import org.fensatra.example.Device
import org.fensatra.example.StandIns
import org.fensatra.liveness.VeryAILiveness
import org.fensatra.liveness.VeryLivenessConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LivenessTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val device = Device()
    /**
     * Every VeryResult delivered to a callback in this class is added here, so single() checks the
     * value and also that exactly one result arrived.
     */
    private val results = ArrayList<VeryResult>()

    @Before
    fun setUp() {
        StandIns.install(app)
        // Animation frames then wait for the clock instead of moving it, so the screen's timeouts
        // run on the same time as the camera, the engine and the server.
        ShadowChoreographer.setPaused(true)
        // Granted before any scan opens the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Drops any callback left from an earlier test, so a result can only reach this test's
        // list.
        LivenessCallbackRegistry.clearCallback()
    }

    @After
    fun tearDown() {
        // Finishes the topmost screen and settles, repeating until no screen is left.
        while (device.top != null) {
            device.top?.finish()
            device.settle(50)
        }
        // With the property unset, DeviceFrames.load draws its generated palm at the next bind.
        System.clearProperty("verysdk.camera.image")
    }

    /** A picture of one flat colour: the engine finds no palm in it. */
    private fun showBlankPicture() {
        val file = File.createTempFile("blank", ".png").apply { deleteOnExit() }
        // 480x640 matches the upright size DeviceFrames scales to.
        val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Must be set before the check starts, because the camera reads it only when use cases are
        // bound.
        System.setProperty("verysdk.camera.image", file.path)
    }

    private fun check(config: VeryLivenessConfig = VeryLivenessConfig("sk_local_standin_1")) {
        VeryAILiveness.check(app, config) { results += it }
    }

    /**
     * Steps the device 100 ms at a time until done() holds or maxMs of wall-clock time has passed.
     * It never fails on its own, so a timeout shows up as the next assertion failing; with the
     * default, a condition that never holds costs 15 s.
     */
    private fun settleUntil(maxMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + maxMs
        while (!done() && System.currentTimeMillis() < end) device.settle(100)
    }

    /**
     * Collects, depth first from the decor view, the text of every TextView, Button labels
     * included. A null activity or one without a window gives an empty list.
     */
    private fun texts(activity: Activity?): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        activity?.window?.decorView?.let { walk(it) }
        return out
    }

    @Test
    fun checkScansThePalmAndDeliversSuccess() {
        // No picture is set, so the generated palm is in view and one success with a null error is
        // expected.
        check()
        settleUntil { results.isNotEmpty() }
        assertEquals("success", results.single().code)
        assertNull(results.single().error)
    }

    @Test
    fun closingTheScanDeliversCancelled() {
        showBlankPicture()
        check()
        // The close button ignores taps in the first second of the clock.
        settleUntil(3000) { device.top is LivenessCheckActivity && SystemClock.elapsedRealtime() > 1000 }
        // In a liveness run the torch stays off until the user turns it on.
        assertFalse(DeviceCamera.BACK.isTorchOn)
        device.tap("Toggle flashlight")
        assertTrue(DeviceCamera.BACK.isTorchOn)
        // The close button delivers one cancelled result with error 6104.
        device.tap("ImageButton")
        assertEquals("cancelled", results.single().code)
        assertEquals("6104", results.single().error)
    }

    @Test
    fun timeoutShowsTheErrorScreenWhoseRetryScansAgainAndCloseDelivers() {
        showBlankPicture()
        // A 1-second timeout against a blank picture makes the scan time out, and showError sends
        // it to the error screen rather than to the caller.
        check(VeryLivenessConfig("sk_local_standin_1").apply { showError = true; scanTimeoutSeconds = 1 })
        settleUntil { device.top is LivenessErrorActivity }
        assertTrue("Verification timed out" in texts(device.top))
        device.tap("Retry")
        settleUntil(2000) { device.top is LivenessCheckActivity }
        // Retry reopens the scan without delivering anything.
        assertTrue(results.isEmpty())
        // The second scan times out as well; only Close on its error screen delivers the single
        // error 6107.
        settleUntil { device.top is LivenessErrorActivity }
        device.tap("Close")
        assertEquals("error", results.single().code)
        assertEquals("6107", results.single().error)
    }

    @Test
    fun isSupportedAndPrefetchFollowTheDevice() {
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        // Total memory in megabytes: 768 gives 805,306,368 bytes and 4096 gives 4,294,967,296.
        fun memory(mb: Long) = activityManager.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = mb * 1048576 })
        memory(4096)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, false)
        assertFalse(VeryAILiveness.isSupported(app))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // With a camera but 768 MB the device is still unsupported. FEATURE_CAMERA stays false for
        // the last check, so FEATURE_CAMERA_ANY alone is enough there.
        memory(768)
        assertFalse(VeryAILiveness.isSupported(app))
        memory(4096)
        assertTrue(VeryAILiveness.isSupported(app))
        // The engine bundled with the app is used as it is: nothing is downloaded into the cache.
        VeryAILiveness.prefetch(app)
        assertFalse(File(app.filesDir, "very_sdk/native/v4/arm64-v8a/libPalmAPISaas.so").exists())
    }

    @Test
    fun captureLoopAcceptsAPassedCaptureOfTheNeededSide() {
        // Loaded from a path relative to the working directory before any PalmNative call.
        PalmNative.loadLibrary(File("target/native/libPalmAPISaas.so").absolutePath)
        val native = PalmNative()
        // Both frames are 64x48 in 4:2:0 layout, 4608 bytes. palm repeats the ramp 0, 3, ..., 189
        // every 64 bytes, and flat is 100 throughout.
        val palm = FrameData(ByteArray(64 * 48 * 3 / 2) { (it % 64 * 3).toByte() }, 64, 48, 0)
        val flat = FrameData(ByteArray(64 * 48 * 3 / 2) { 100 }, 64, 48, 0)
        // Runs one capture on a fresh handle, with mode 5 for liveness only and 4 otherwise. The
        // stop check returns true polls times and then false, every poll gets the same frame, and
        // the handle is destroyed once the loop returns.
        fun capture(frame: FrameData, livenessOnly: Boolean, side: Int, polls: Int = 200): String? {
            val handle = native.nativeCreate()
            val processor = CaptureProcessor(native, "bm9uY2U=", livenessOnly)
            native.nativeCapture(handle, if (livenessOnly) 5 else 4, 4, processor.decodeNonce())
            var left = polls
            return processor.processFrames(handle, native.nativeCreatePalmDetected(), native.nativeCreatePalmCaptureStatus(),
                side == -1, side, { left-- > 0 }, { frame }).also { native.nativeDestroy(handle, 0) }
        }
        // A full capture of the palm returns Base64 template data that decodes to 256 bytes.
        assertEquals(256, Base64.decode(capture(palm, false, -1), Base64.NO_WRAP).size)
        // A liveness-only capture passes without template data.
        assertEquals("", capture(palm, true, -1))
        // No palm in view: the loop runs until scanning stops and yields nothing.
        assertNull(capture(flat, false, -1, polls = 30))
        // The engine's first capture on a handle is the left palm; the right one is needed, so the
        // loop restarts the capture and takes the right palm.
        assertTrue(capture(palm, false, 1)!!.isNotEmpty())
    }

    @Test
    fun theCheckAnimationsCallbackIsDroppedOnReset() {
        val view = CheckmarkProgressView(app)
        var finished = false
        view.playCheckAnimation { finished = true }
        // Resetting right after the animation starts must drop its callback, so finished stays
        // false even after 1500 ms of settling.
        view.reset()
        device.settle(1500)
        assertFalse(finished)
    }

    @Test
    fun scanTimeoutDeliversTheTimeoutOnlyWhileTheCallerWaits() {
        showBlankPicture()
        // Opens the scan screen directly, liveness only with a 1-second timeout, bypassing
        // VeryAILiveness.check.
        fun scan() = device.launch(Intent(app, LivenessCheckActivity::class.java)
            .putExtra("config", VeryConfig("sk_local_standin_1", null, null, "dark", false))
            .putExtra("liveness_only", true).putExtra("scan_timeout", 1))
        // Registered only here; no callback is registered again before the second scan.
        LivenessCallbackRegistry.registerCallback { results += it }
        scan()
        settleUntil(5000) { results.isNotEmpty() }
        assertEquals("6107", results.single().error)
        assertEquals("Liveness check timed out. Please try again.", results.single().errorMessage)
        // With no caller waiting, the timeout leaves the screen as it is.
        val second = scan()
        // 2500 ms is past the 1-second timeout, so a delivery or a finish would already have
        // happened.
        device.settle(2500)
        assertEquals(1, results.size)
        assertFalse(second.isFinishing)
    }

    @Test
    fun errorScreenNamesTheErrorAndItsButtonsChooseRetryOrReport() {
        val config = VeryConfig("sk_local_standin_1", null, null, "dark", false)
        // Registers a new callback and opens the error screen with the code, an optional message,
        // relaunch extras holding liveness_mode 1, and the config unless withConfig is false.
        fun screen(code: String, message: String? = null, withConfig: Boolean = true): Activity {
            LivenessCallbackRegistry.registerCallback { results += it }
            return device.launch(Intent(app, LivenessErrorActivity::class.java)
                .putExtra("error_code", code).putExtra("error_message", message)
                .putExtra("relaunch_extras", Bundle().apply { putInt("liveness_mode", 1) })
                .apply { if (withConfig) putExtra("config", config) })
        }
        assertTrue("Verification timed out" in texts(screen("6107")))
        assertTrue("Something went wrong" in texts(screen("6102")))
        // No message was given, so Close delivers 6102 with the scan-failed text.
        device.tap("Close")
        screen("123456", "Odd failure")
        // Back on an unknown code delivers 6999 and keeps the given message.
        device.back()
        // Without a config there is nothing to scan again with, so Retry reports the error.
        screen("6102", withConfig = false)
        device.tap("Retry")
        val scanFailed = "We couldn't complete the scan. Please try again."
        // The results are in order: Close, then Back, then Retry without a config.
        assertEquals(listOf("6102" to scanFailed, "6999" to "Odd failure", "6102" to scanFailed), results.map { it.error to it.errorMessage })
        // Retry starts the liveness scan again with its launch settings; the caller keeps waiting.
        val retried = screen("6107")
        device.tap("Retry")
        // With a config, Retry starts the scan for a result. liveness_mode comes from the relaunch
        // extras, so 1 is read rather than the default 4.
        val relaunch = shadowOf(app).nextStartedActivityForResult.intent
        assertEquals(LivenessCheckActivity::class.java.name, relaunch.component?.className)
        assertTrue(relaunch.getBooleanExtra("liveness_only", false) && relaunch.getBooleanExtra("show_error", false))
        assertEquals(1, relaunch.getIntExtra("liveness_mode", 4))
        assertTrue(retried.isFinishing)
        // The count stays at 3 because the caller is still waiting on the new scan.
        assertEquals(3, results.size)
    }
}
