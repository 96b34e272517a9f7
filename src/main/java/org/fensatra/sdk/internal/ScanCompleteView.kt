/*
 * Full-screen overlay shown when a scan ends: an 84dp animated check, a title, a subtitle that
 * fades in and a Done button at the bottom. The theme is chosen once from themeMode. Callers
 * attach the view with showIn, which clears the subtitle, hides the button and resets the check.
 * playAnimation then passes its callback to the check animation. showResult fills both texts,
 * reveals the button and stores the onDone callback that the button invokes. dismiss stops the
 * animation and detaches the view, while setStatusText changes only the title.
 */
package org.fensatra.sdk.internal

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Overlay displayed when scanning finishes.
 * Shows an animated check with title and subtitle below.
 * The Done button at the bottom appears together with the result.
 */
internal class ScanCompleteView(context: Context, themeMode: String) : FrameLayout(context) {

    /**
     * Any themeMode other than exactly "light" or "dark", including different letter case, falls
     * back to the system theme for this context.
     */
    private val theme: AuthTheme = if (themeMode == "light") AuthThemes.getLightTheme()
        else if (themeMode == "dark") AuthThemes.getDarkTheme()
        else AuthThemes.getSystemTheme(context)

    private val animatedView: AnimatedCheckView
    private val titleView: TextView
    private val subtitleView: TextView
    private val doneButton: Button

    /**
     * Read only when the Done button is clicked, so a null value makes the click do nothing;
     * showResult replaces it on every call.
     */
    var onDone: (() -> Unit)? = null

    init {
        setBackgroundColor(theme.backgroundColor)

        // Content area (centered)
        val contentLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // Animated check
        animatedView = AnimatedCheckView(context)
        contentLayout.addView(animatedView, LinearLayout.LayoutParams(
            DimenUtils.toPx(84, context), DimenUtils.toPx(84, context)
        ).apply { gravity = Gravity.CENTER_HORIZONTAL })

        // Texts below the check
        val textLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        titleView = TextView(context).apply {
            text = LanguageUtils.getLocalizedString(context, "very_scan_almost_done", "Almost done")
            setTextColor(theme.titleColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            // If the custom typeface throws, the platform medium sans-serif in bold is used, so a
            // font exception doesn't stop the view from being built.
            typeface = try { TypefaceProvider.getMediumTypeface(context) }
                catch (_: Exception) { Typeface.create("sans-serif-medium", Typeface.BOLD) }
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.2f)
        }
        textLayout.addView(titleView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        subtitleView = TextView(context).apply {
            setTextColor(theme.mutedColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            // The same fallback applies here, using regular sans-serif when the custom regular
            // typeface throws.
            typeface = try { TypefaceProvider.getRegularTypeface(context) }
                catch (_: Exception) { Typeface.create("sans-serif", Typeface.NORMAL) }
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.3f)
            text = " " // placeholder; replaced in showResult
            alpha = 0f // hidden initially
        }
        textLayout.addView(subtitleView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = DimenUtils.toPx(8, context) })

        // Add texts to content with gap from checkmark
        contentLayout.addView(textLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = DimenUtils.toPx(48, context) })

        // Center content
        addView(contentLayout, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER })

        // Done button at bottom (hidden until a result is shown)
        doneButton = Button(context).apply {
            text = LanguageUtils.getLocalizedString(context, "very_common_done", "Done")
            setTextColor(theme.continueButtonTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = try { TypefaceProvider.getMediumTypeface(context) }
                catch (_: Exception) { Typeface.create("sans-serif-medium", Typeface.BOLD) }
            setBackgroundColor(theme.continueButtonBackgroundColor)
            // Removing the state list animator and elevation drops the default Button press
            // shadow, so the rounded background stays flat.
            stateListAnimator = null
            elevation = 0f
            // The 12dp radius is converted to pixels once and shared by the GradientDrawable
            // below, which replaces the plain color background set just above.
            val radius = DimenUtils.toPx(12, context).toFloat()
            background = GradientDrawable().apply {
                setColor(theme.continueButtonBackgroundColor)
                cornerRadius = radius
            }
            isAllCaps = false
            visibility = View.GONE
            setOnClickListener { onDone?.invoke() }
        }
        // The button spans the full width minus 16dp on each side, is 52dp tall and sits 16dp
        // above the bottom edge.
        addView(doneButton, LayoutParams(
            LayoutParams.MATCH_PARENT, DimenUtils.toPx(52, context)
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            leftMargin = DimenUtils.toPx(16, context)
            rightMargin = DimenUtils.toPx(16, context)
            bottomMargin = DimenUtils.toPx(16, context)
        })
    }

    fun setStatusText(text: String) {
        titleView.text = text
    }

    fun showIn(parent: FrameLayout) {
        (this.parent as? ViewGroup)?.removeView(this)
        parent.addView(this, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ))
        bringToFront()
        // Reset state
        subtitleView.text = " "
        subtitleView.alpha = 0f
        doneButton.visibility = View.GONE
        animatedView.reset()
    }

    fun playAnimation(onFinished: () -> Unit) {
        animatedView.play(onFinished)
    }

    /**
     * The subtitle fades from its current alpha to 1 over 250 ms. Calling this again replaces the
     * texts and the callback, and the button stays visible.
     */
    fun showResult(title: String, subtitle: String, onDone: () -> Unit) {
        this.onDone = onDone
        titleView.text = title
        subtitleView.text = subtitle
        subtitleView.animate().alpha(1f).setDuration(250).start()
        doneButton.visibility = View.VISIBLE
    }

    /**
     * The check animation is stopped before detaching; when the view has no ViewGroup parent, only
     * the stop happens.
     */
    fun dismiss() {
        animatedView.stop()
        (this.parent as? ViewGroup)?.removeView(this)
    }
}
