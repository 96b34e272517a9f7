package org.fensatra.example

import android.Manifest
import android.app.ActivityManager
import android.content.pm.PackageManager
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: runs the host app in Robolectric on the stand-ins, then a person's actions from
 * `example.actions` ("tap Continue; type a@b.c; code a@b.c; back; wait 3; camera flat.png"), printing each screen's
 * text and saving it as a PNG under target/example.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        StandIns.install(app)
        // The person allowed the camera when the host app asked.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A phone with a camera and 4 GB of memory.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30 })
        val device = Device()
        val shots = File("target/example")
        val intent = Intent(app, HostActivity::class.java).putExtra("key", "sk_local_standin_1")
        for (name in listOf("job", "key", "userId", "style", "theme", "language", "debug", "showError", "timeout")) {
            System.getProperty("example.$name")?.let { intent.putExtra(name, it) }
        }
        device.launch(intent)
        device.settle()
        device.show(shots)
        for (action in System.getProperty("example.actions", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $action")
            val argument = action.substringAfter(' ', "")
            when (action.substringBefore(' ')) {
                "tap" -> device.tap(argument)
                "type" -> device.type(argument)
                "code" -> device.type(StandIns.latestCode(argument) ?: error("No code was sent to $argument"))
                "back" -> device.back()
                "wait" -> device.settle((argument.toDouble() * 1000).toLong())
                // The person holds another picture to the camera (none: the generated palm).
                "camera" -> if (argument.isEmpty()) System.clearProperty("verysdk.camera.image") else System.setProperty("verysdk.camera.image", argument)
                else -> error("Unknown action: $action")
            }
            device.settle()
            device.show(shots)
        }
        // The SDK's debug log, as a person would pull it from the phone.
        if (System.getProperty("example.debug") == "true") {
            val log = File(app.getExternalFilesDir(null) ?: app.filesDir, "verysdk.log")
            println("== SDK log ${log.path}")
            if (log.exists()) log.forEachLine { println("   $it") } else println("   (none written)")
        }
    }
}
