/*
 * Builds the new-user e-mail screen in code: a themed title, hint text, a single-line e-mail field
 * and a hidden resend label at the top, with Continue and Close buttons pinned to the bottom. The
 * theme comes from the optional "config" extra. Typing is handed to EmailInputWatcher and the taps
 * to debounced listeners, each given this activity rather than a view. The main-thread handler and
 * the resend ticker are public fields for that outside code, and onDestroy drops any ticker post
 * still queued. The label reads the cooldown for whatever address is currently typed.
 */
package org.fensatra.sdk

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.error.InterTypefaces
import org.fensatra.sdk.internal.AuthTheme
import org.fensatra.sdk.internal.AuthThemes
import org.fensatra.sdk.internal.DisplayUtils
import org.fensatra.sdk.internal.EmailCountdownRunnable
import org.fensatra.sdk.internal.EmailInputCloseHandler
import org.fensatra.sdk.internal.EmailInputWatcher
import org.fensatra.sdk.internal.EmailSubmitClickListener
import org.fensatra.sdk.internal.LanguageUtils
import org.fensatra.sdk.internal.ResendCooldown
import org.fensatra.sdk.internal.setDebouncedClickListener

/**
 * E-mail entry for a new user. Continue returns the typed address to [AuthActivity], which sends
 * the code; while a code sent to that address is still cooling down, the screen says how long.
 */
class EmailInputActivity : Activity() {

    /**
     * Exposed as a plain JVM field for helper classes. onDestroy removes resendTicker only from
     * this handler, so the ticker must be posted here for that removal to cancel it.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Built at construction, before onCreate, and holds a reference to this activity. Its pending
     * posts are removed in onDestroy.
     */
    @JvmField val resendTicker: Runnable = EmailCountdownRunnable(this)

    private lateinit var authTheme: AuthTheme
    /**
     * Null until onCreate assigns it. getRemainingSeconds treats a null field as an empty address.
     */
    private var emailInput: EditText? = null
    /**
     * Assigned in onCreate. Calling refreshResendLabel earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var resendLabel: TextView

    companion object {
        /**
         * Static accessor so JVM-side helpers can reach the private field. It returns null before
         * onCreate.
         */
        @JvmStatic
        fun getEmailInput(activity: EmailInputActivity): EditText? = activity.emailInput
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 33 and up use the type-checked overload; older releases fall back to the deprecated
        // one. In both cases a missing extra yields a null config.
        val config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("config", VeryConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<VeryConfig>("config")
        }
        // A null config passes a null theme name through to getThemeByName.
        authTheme = AuthThemes.getThemeByName(this, config?.themeMode)

        val rootLayout = FrameLayout(this).apply {
            setBackgroundColor(authTheme.getBackgroundColor())
        }
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(48), dp(24), dp(24))
        }

        contentLayout.addView(text(29f, authTheme.getTitleColor()).apply {
            text = LanguageUtils.getLocalizedString(this@EmailInputActivity, "very_email_input_title", "Enter your email")
            typeface = InterTypefaces.getSemiBold(this@EmailInputActivity)
        })
        contentLayout.addView(text(16f, authTheme.getMutedColor()).apply {
            text = LanguageUtils.getLocalizedString(
                this@EmailInputActivity,
                "very_email_input_message",
                "We'll send a 6-digit code to confirm it."
            )
            setPadding(0, dp(12), 0, dp(24))
        })

        val input = EditText(this).apply {
            hint = LanguageUtils.getLocalizedString(this@EmailInputActivity, "very_email_input_hint", "Email address")
            // Text class with the e-mail-address variation, so the keyboard offers e-mail
            // characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            isSingleLine = true
            setTextColor(authTheme.getTitleColor())
            setHintTextColor(authTheme.getMutedColor())
            textSize = 17f
            typeface = InterTypefaces.getRegular(this@EmailInputActivity)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable().apply {
                setStroke(dp(1), authTheme.cardBorderColor)
                cornerRadius = DisplayUtils.dpToPx(12f, this@EmailInputActivity)
            }
            // The watcher receives the activity, not the field, and reaches the view through
            // getEmailInput.
            addTextChangedListener(EmailInputWatcher(this@EmailInputActivity))
        }
        emailInput = input
        contentLayout.addView(input)

        // Starts hidden; only refreshResendLabel makes it visible, and only when seconds remain.
        resendLabel = text(14f, authTheme.getMutedColor()).apply {
            setPadding(0, dp(8), 0, 0)
            visibility = View.GONE
        }
        contentLayout.addView(resendLabel)
        // Content is anchored to the top and the footer to the bottom of the same FrameLayout,
        // which does not stack its children, so the two can overlap on a short screen.
        rootLayout.addView(contentLayout, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP
        ))

        val footerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(24))
        }
        val continueButton = button(
            LanguageUtils.getLocalizedString(this, "very_email_input_continue", "Continue"),
            authTheme.getContinueButtonTextColor()
        ).apply {
            background = GradientDrawable().apply {
                setColor(authTheme.getContinueButtonBackgroundColor())
                cornerRadius = DisplayUtils.dpToPx(12f, this@EmailInputActivity)
            }
        }
        continueButton.setDebouncedClickListener(listener = EmailSubmitClickListener(this))
        footerLayout.addView(continueButton)
        val closeButton = button(
            LanguageUtils.getLocalizedString(this, "very_email_input_close", "Close"),
            authTheme.getCancelButtonTextColor()
        )
        closeButton.setDebouncedClickListener(listener = EmailInputCloseHandler(this))
        footerLayout.addView(closeButton)
        rootLayout.addView(footerLayout, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ))
        setContentView(rootLayout)
    }

    override fun onDestroy() {
        // Removing the ticker first keeps a queued post from running against this activity after
        // it is destroyed.
        handler.removeCallbacks(resendTicker)
        super.onDestroy()
    }

    /** Seconds left before another code may be sent to the typed address. */
    fun getRemainingSeconds(): Int =
        ResendCooldown.getRemainingCooldownSeconds(emailInput?.text?.toString()?.trim().orEmpty())

    /** Shows "new code in N s" while the typed address is cooling down, and nothing otherwise. */
    fun refreshResendLabel() {
        val seconds = getRemainingSeconds()
        resendLabel.visibility = if (seconds > 0) View.VISIBLE else View.GONE
        // The text is formatted even while hidden; for example, 42 seconds gives "You can request
        // a new code in 42 s".
        resendLabel.text = String.format(
            LanguageUtils.getLocalizedString(this, "very_email_input_resend_wait", "You can request a new code in %1\$d s"),
            seconds
        )
    }

    /**
     * Converts a dp count to pixels for this activity's display.
     */
    private fun dp(value: Int) = DisplayUtils.dpToPx(value, this)

    /**
     * Shared label factory: regular weight, full width, wrapped height. The LinearLayout params
     * fit the vertical content column.
     */
    private fun text(size: Float, color: Int) = TextView(this).apply {
        setTextColor(color)
        textSize = size
        typeface = InterTypefaces.getRegular(this@EmailInputActivity)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Buttons are clickable, focusable TextViews. The caller adds any background, as Continue
     * does, while Close stays plain.
     */
    private fun button(label: String, color: Int) = TextView(this).apply {
        text = label
        setTextColor(color)
        textSize = 17f
        typeface = InterTypefaces.getSemiBold(this@EmailInputActivity)
        gravity = Gravity.CENTER
        setPadding(dp(8), dp(16), dp(8), dp(16))
        isClickable = true
        isFocusable = true
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}
