/*
 * Full-screen completion screen placed over a container at the end of a scan: a spinning
 * checkmark, a title, a hidden subtitle and a hidden Done button, all colored from a light, dark
 * or system theme. The intended order starts with attachTo, which resets the screen and starts the
 * spinner. Optional setStatusText calls follow, then playFinish, whose callback can call
 * showResult to fade in the subtitle and show Done. Tapping Done invokes the onDone set by
 * showResult, and hide resets the checkmark and detaches the view.
 */
package org.fensatra.sdk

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
import org.fensatra.sdk.internal.AuthTheme
import org.fensatra.sdk.internal.AuthThemes
import org.fensatra.sdk.internal.DisplayUtils
import org.fensatra.sdk.internal.LanguageUtils

class ScanDoneView(context: Context, themeMode: String) : FrameLayout(context) {
    /**
     * Any mode other than light or dark, including an empty or unknown string, follows the system
     * theme.
     */
    private val theme: AuthTheme = when (themeMode) {
        "light" -> AuthThemes.lightTheme
        "dark" -> AuthThemes.darkTheme
        else -> AuthThemes.getSystemTheme(context)
    }
    private val checkmarkView: CheckmarkProgressView
    private val titleView: TextView
    private val subtitleView: TextView
    private val doneButton: Button
    /**
     * Invoked on each tap of Done; showResult replaces it, and a null value makes the tap do
     * nothing.
     */
    var onDone: (() -> Unit)? = null

    init {
        setBackgroundColor(theme.backgroundColor)

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // 84 dp square checkmark centered at the top of the column.
        checkmarkView = CheckmarkProgressView(context).apply {
            val spinnerParams = LinearLayout.LayoutParams(
                DisplayUtils.dpToPx(84, context),
                DisplayUtils.dpToPx(84, context)
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            content.addView(this, spinnerParams)
        }

        val textColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        titleView = TextView(context).apply {
            text = LanguageUtils.getLocalizedString(context, "scan_almost_done", "Almost done")
            setTextColor(theme.titleColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            typeface = try {
                app.error.InterTypefaces.getSemiBold(context)
            } catch (e: Exception) {
                Typeface.create("sans-serif-medium", Typeface.BOLD)
            }
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.2f)
        }
        textColumn.addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        subtitleView = TextView(context).apply {
            setTextColor(theme.mutedColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            typeface = try {
                app.error.InterTypefaces.getRegular(context)
            } catch (e: Exception) {
                Typeface.create("sans-serif", Typeface.NORMAL)
            }
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.3f)
            // Starts blank and fully transparent so only the title shows until showResult fades it
            // in.
            text = " "
            alpha = 0f
        }
        textColumn.addView(subtitleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = DisplayUtils.dpToPx(8, context)
        })
        // 48 dp gap between the checkmark and the text column.
        content.addView(textColumn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = DisplayUtils.dpToPx(48, context)
        })
        addView(content, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })

        doneButton = Button(context).apply {
            text = LanguageUtils.getLocalizedString(context, "common_done", "Done")
            setTextColor(theme.continueButtonTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = try {
                app.error.InterTypefaces.getSemiBold(context)
            } catch (e: Exception) {
                Typeface.create("sans-serif-medium", Typeface.BOLD)
            }
            setBackgroundColor(theme.continueButtonBackgroundColor)
            // Removing the state list animator and elevation drops the default raised shadow and
            // press lift of a Button, leaving the flat rounded background.
            stateListAnimator = null
            elevation = 0f
            background = GradientDrawable().apply {
                setColor(theme.continueButtonBackgroundColor)
                cornerRadius = DisplayUtils.dpToPx(12, context).toFloat()
            }
            // Keeps localized text in its own case instead of upper case.
            isAllCaps = false
            visibility = View.GONE
            setOnClickListener { _ -> onDone?.invoke() }
        }
        // Pinned to the bottom, full width less 16 dp on each side, outside the centered content
        // so showing it does not shift the text.
        addView(doneButton, LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(52, context)).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            leftMargin = DisplayUtils.dpToPx(16, context)
            rightMargin = DisplayUtils.dpToPx(16, context)
            bottomMargin = DisplayUtils.dpToPx(16, context)
        })
    }

    fun setStatusText(text: String) {
        titleView.text = text
    }

    fun attachTo(container: ViewGroup) {
        (parent as? ViewGroup)?.removeView(this)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        container.addView(this)
        bringToFront()
        // Clears the subtitle and button left by an earlier showResult so each attach starts with
        // only the spinner and title.
        subtitleView.text = " "
        subtitleView.alpha = 0f
        doneButton.visibility = View.GONE
        checkmarkView.startSpinning()
    }

    /**
     * Hands onFinished to the checkmark animation, which decides when it runs.
     */
    fun playFinish(onFinished: () -> Unit) {
        checkmarkView.playCheckAnimation(onFinished)
    }

    fun showResult(title: String, subtitle: String, onDone: () -> Unit) {
        this.onDone = onDone
        titleView.text = title
        subtitleView.text = subtitle
        // Fades the subtitle from the transparent state set by attachTo to full opacity over 250
        // ms.
        subtitleView.animate().alpha(1f).setDuration(250).start()
        doneButton.visibility = View.VISIBLE
    }

    fun hide() {
        // Resets the checkmark before detaching; on a view with no parent, hide only resets.
        checkmarkView.reset()
        (parent as? ViewGroup)?.removeView(this)
    }
}
