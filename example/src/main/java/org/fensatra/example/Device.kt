/*
 * Plays the phone for activities run under Robolectric. It keeps its own stack of activity
 * controllers, with the newest on top. `launch` covers the current screen with a new one. `settle`
 * repeatedly advances the main looper. It also launches any activity the app started and finishes
 * the top one once it is finishing, handing its result to the screen below when a request code was
 * given. `tap`, `type`, `back` and `show` act only on the top screen's visible views, so `settle`
 * must run after each of them before the screen's new state is read.
 */
package org.fensatra.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * What the phone does for the SDK under Robolectric: starts the activities the code asks for,
 * hands results back to the one below, and lets a person read, tap, type and press Back.
 */
class Device {
    /**
     * The controller drives the activity's lifecycle. The launch intent is passed back with the
     * result so the caller's shadow can match it to its request. A request code below 0 means no
     * result is delivered.
     */
    private class Entry(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int)
    /**
     * Order of launch. The last entry is the screen on top, and it is the only one whose finishing
     * `settle` checks.
     */
    private val stack = ArrayList<Entry>()
    /**
     * Counts the screens shown. It is incremented before use, so the first PNG is numbered 01.
     */
    private var shots = 0

    init {
        // Animation frames would otherwise move Robolectric's clock ahead of real time.
        ShadowChoreographer.setPaused(true)
        // A phone has been up for a while: the clock does not start at 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
    }

    /**
     * Null when the stack is empty, as after the last screen finishes.
     */
    val top: Activity? get() = stack.lastOrNull()?.controller?.get()

    fun launch(intent: Intent, requestCode: Int = -1): Activity {
        // The covered screen stays on the stack, paused and stopped, so `finish` can later start
        // and resume it again.
        top?.let { stack.last().controller.pause().stop() }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        // `setup()` takes the new activity through creation to resumed and visible before it is
        // pushed.
        val controller = Robolectric.buildActivity(type, intent).setup()
        stack += Entry(controller, intent, requestCode)
        return controller.get()
    }

    /** Runs the app for [ms] of time: the main looper, started activities and finished ones. */
    fun settle(ms: Long = 1000) {
        // The deadline is wall-clock time, not Robolectric's clock.
        val end = System.currentTimeMillis() + ms
        // Each pass advances Robolectric's clock by 20 ms and sleeps 20 ms of real time, so
        // background threads can make progress. `settle(1000)` therefore runs at most about 50
        // passes. The loop keeps going past the deadline while a pass still started or finished a
        // screen, so a chain of screens completes.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            // Takes the next recorded start, if any. At most one start and one finish are handled
            // per pass.
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivityForResult
            // Only intents that name a component can be launched here. An intent with just an
            // action has nothing to build, so it is printed instead.
            if (started?.intent?.component != null) launch(started.intent, started.requestCode)
            else if (started != null) println("   (the app asked for ${started.intent.action})")
            // Only the top screen is checked. A finishing screen lower in the stack stays until it
            // reaches the top.
            val done = stack.lastOrNull()?.takeIf { it.controller.get().isFinishing }
            if (done != null) finish(done)
        } while (System.currentTimeMillis() < end || started != null || done != null)
    }

    /**
     * The shadow is taken before `destroy`, so the result code and intent set through `setResult`
     * can still be read from it.
     */
    private fun finish(done: Entry) {
        val activity = done.controller.get()
        val shadow = shadowOf(activity)
        done.controller.pause().stop().destroy()
        stack.remove(done)
        // If the last screen finishes, the stack is left empty and nothing is resumed.
        val below = stack.lastOrNull() ?: return
        // Delivered before the screen below resumes, matching the order on a device.
        if (done.requestCode >= 0) shadowOf(below.controller.get()).receiveResult(done.intent, shadow.resultCode, shadow.resultIntent)
        // Undoes the pause and stop from `launch`.
        below.controller.start().resume()
    }

    /**
     * Walks the tree depth-first in drawing order. A view that is not shown is skipped together
     * with its whole subtree.
     */
    private fun shownViews(): List<View> {
        val views = ArrayList<View>()
        fun walk(v: View) {
            if (!v.isShown) return
            views += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        top?.window?.decorView?.let { walk(it) }
        return views
    }

    /** Clickable controls, in screen order, named by their text or their kind. */
    fun controls(): List<Pair<String, View>> = shownViews().filter { it.isClickable && it.hasOnClickListeners() }.map { v ->
        val text = if (v is TextView) v.text.toString() else (v as? ViewGroup)?.let { g -> shownText(g).firstOrNull() }
        (text?.takeIf { it.isNotBlank() } ?: v.contentDescription?.toString() ?: v.javaClass.simpleName) to v
    }

    /**
     * Collects readable text in tree order. Empty fields still print as `[]`, so they stay visible
     * in the screen listing.
     */
    private fun shownText(root: View): List<String> {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            // `EditText` is a `TextView`, so it must be tested first to get the bracketed form.
            if (v is EditText) texts += "[${v.text}]" else if (v is TextView && v.text.isNotBlank()) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return texts
    }

    /**
     * `#3` picks the third control, counted from 1 as `show` numbers them. A number out of range
     * falls through to name matching. An exact match is tried before a substring match.
     */
    fun tap(name: String) {
        val controls = controls()
        val target = name.removePrefix("#").toIntOrNull()?.let { controls.getOrNull(it - 1) }
            // Of two controls with one name, the one drawn last lies on top.
            ?: controls.lastOrNull { it.first.equals(name, ignoreCase = true) }
            ?: controls.lastOrNull { it.first.contains(name, ignoreCase = true) }
            ?: error("No control \"$name\" on ${top?.javaClass?.simpleName}: ${controls.map { it.first }}")
        // Only the click listener runs, so any result appears after the next `settle`.
        target.second.performClick()
    }

    fun type(text: String) {
        // Prefers the focused field and otherwise takes the first visible one. `setText` replaces
        // the field's content.
        val field = shownViews().filterIsInstance<EditText>().let { fields -> fields.firstOrNull { it.hasFocus() } ?: fields.firstOrNull() }
            ?: error("No text field on ${top?.javaClass?.simpleName}")
        field.setText(text)
    }

    /**
     * Returns null and does nothing when there is no screen. A finish that Back causes is handled
     * by the next `settle`.
     */
    @Suppress("DEPRECATION")
    fun back() = top?.onBackPressed()

    /** Prints what the screen shows and saves it as a PNG under [dir]. */
    fun show(dir: File) {
        // Prints a marker and saves nothing when no screen is open.
        val activity = top ?: return println("== (no screen)")
        val name = activity.javaClass.simpleName
        println("== Screen ${++shots}: $name")
        shownText(activity.window.decorView).forEach { println("   $it") }
        println("   controls: " + controls().mapIndexed { i, c -> "#${i + 1} ${c.first}" }.joinToString("  "))
        val view = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        // Measures and lays out the decor view at exactly the display size, so the drawing fills
        // the bitmap it is drawn into.
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        // Areas the views leave transparent come out white instead of transparent in the PNG.
        bitmap.eraseColor(Color.WHITE)
        view.draw(Canvas(bitmap))
        dir.mkdirs()
        // For example, screen 3 of `AuthActivity` is saved as `03-AuthActivity.png`. The file
        // names sort in screen order up to 99.
        val file = File(dir, "%02d-%s.png".format(shots, name))
        // PNG is lossless, so the quality argument has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${file.path}")
    }
}
