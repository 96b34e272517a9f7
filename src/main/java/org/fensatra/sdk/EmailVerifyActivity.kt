/*
 * Builds the code-entry screen for the e-mail step from the "config", "email" and "session_id"
 * extras. Six display cells sit under a transparent numeric field limited to six characters, and
 * EmailCodeTextWatcher reacts to its edits; renderCode then draws the cells. Submitting and
 * resending each show LoadingView and launch work in a main-thread coroutine scope, and
 * clearSubmitting removes that overlay again. The resend countdown runs through the shared
 * handler. onDestroy removes that runnable and cancels the scope, which also cancels any submit or
 * resend still running.
 */
package org.fensatra.sdk

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.error.InterTypefaces
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.fensatra.sdk.internal.AuthTheme
import org.fensatra.sdk.internal.AuthThemes
import org.fensatra.sdk.internal.DisplayUtils
import org.fensatra.sdk.internal.EmailCodeTextWatcher
import org.fensatra.sdk.internal.EmailVerifyCloseListener
import org.fensatra.sdk.internal.EmailVerifyCountdownRunnable
import org.fensatra.sdk.internal.EmailVerifyIntents
import org.fensatra.sdk.internal.LanguageUtils
import org.fensatra.sdk.internal.ResendCodeClickHandler
import org.fensatra.sdk.internal.ResendCooldown
import org.fensatra.sdk.internal.SubmitCodeJob
import org.fensatra.sdk.internal.requestCodeResend
import org.fensatra.sdk.internal.setDebouncedClickListener

/**
 * Code entry for the e-mail step: six cells filled from one code field, submitted when six
 * characters are in, with an inline error for a wrong, expired or rate-limited code, and Resend
 * once the address's cooldown is over. Success returns the session's new statuses.
 */
class EmailVerifyActivity : Activity() {

    /**
     * Set in onCreate from the "email" extra, or "" if it is missing. It is also the key for the
     * resend cooldown.
     */
    lateinit var email: String
    /**
     * Set in onCreate from the "session_id" extra, or "" if it is missing.
     */
    lateinit var sessionId: String
    /**
     * Null when the "config" extra is missing, which also leaves the theme name null.
     */
    var config: VeryConfig? = null
    /**
     * The countdown runnable is posted here, and onDestroy removes it from here.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    var codeInput: EditText? = null
    var pendingCode: String? = null

    /**
     * MainScope runs on the main dispatcher under a SupervisorJob, so one failed job does not
     * cancel the others.
     */
    private val scope = MainScope()
    /**
     * Holds a reference to this activity. restartCountdown and onDestroy manage its posts.
     */
    private val countdown = EmailVerifyCountdownRunnable(this)
    private lateinit var authTheme: AuthTheme
    /**
     * Exactly six entries after onCreate; renderCode indexes them against the typed text.
     */
    private lateinit var cells: List<TextView>
    private lateinit var errorView: TextView
    private lateinit var resendButton: TextView

    companion object {
        /**
         * Takes an AuthActivity specifically and leaves building the intent to EmailVerifyIntents.
         */
        @JvmStatic
        fun createIntent(context: AuthActivity, config: VeryConfig, email: String, sessionId: String): Intent =
            EmailVerifyIntents.createEmailVerifyIntent(context, config, email, sessionId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("config", VeryConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("config")
        }
        // A missing extra becomes "", which is then shown in the message and used as the cooldown
        // key.
        email = intent.getStringExtra("email").orEmpty()
        sessionId = intent.getStringExtra("session_id").orEmpty()
        authTheme = AuthThemes.getThemeByName(this, config?.themeMode)

        val rootLayout = FrameLayout(this).apply {
            setBackgroundColor(authTheme.getBackgroundColor())
        }
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(48), dp(24), dp(24))
        }
        contentLayout.addView(text(29f, authTheme.getTitleColor()).apply {
            text = LanguageUtils.getLocalizedString(this@EmailVerifyActivity, "very_email_verify_title", "Check your email")
            typeface = InterTypefaces.getSemiBold(this@EmailVerifyActivity)
        })
        contentLayout.addView(text(16f, authTheme.getMutedColor()).apply {
            text = String.format(
                LanguageUtils.getLocalizedString(this@EmailVerifyActivity, "very_email_verify_message", "Enter the 6-digit code sent to %1\$s"),
                email
            )
            setPadding(0, dp(12), 0, dp(24))
        })

        // The cells only draw the code; the (see-through) field on top of them takes the typing.
        val cellRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each cell has weight 1 and zero width, so all six share the row equally. Every cell
        // after the first gets an 8 dp left gap.
        cells = List(6) { index ->
            text(24f, authTheme.getTitleColor()).apply {
                gravity = Gravity.CENTER
                typeface = InterTypefaces.getSemiBold(this@EmailVerifyActivity)
                layoutParams = LinearLayout.LayoutParams(0, dp(56), 1f).apply { if (index > 0) leftMargin = dp(8) }
            }.also { cellRow.addView(it) }
        }
        val codeField = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // Longer input, such as a pasted eight-digit string, is cut to the first six
            // characters.
            filters = arrayOf(InputFilter.LengthFilter(6))
            isCursorVisible = false
            // A fully transparent view still takes touches and focus, so tapping the cells lands
            // in this field.
            alpha = 0f
            addTextChangedListener(EmailCodeTextWatcher(this@EmailVerifyActivity))
        }
        codeInput = codeField
        val codeBox = FrameLayout(this)
        codeBox.addView(cellRow)
        // Added after the row, so it is drawn on top; it spans the full width at the cells' 56 dp
        // height.
        codeBox.addView(codeField, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(56)))
        contentLayout.addView(codeBox)

        errorView = text(14f, authTheme.errorColor).apply {
            setPadding(0, dp(8), 0, 0)
            visibility = View.GONE
        }
        contentLayout.addView(errorView)
        rootLayout.addView(contentLayout, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP
        ))

        val footerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(24))
        }
        // No label is set here; updateResendButton supplies it on each countdown tick.
        resendButton = button(authTheme.getContinueButtonTextColor()).apply {
            background = GradientDrawable().apply {
                setColor(authTheme.getContinueButtonBackgroundColor())
                cornerRadius = DisplayUtils.dpToPx(12f, this@EmailVerifyActivity)
            }
        }
        resendButton.setDebouncedClickListener(listener = ResendCodeClickHandler(this))
        footerLayout.addView(resendButton)
        val closeButton = button(authTheme.getCancelButtonTextColor()).apply {
            text = LanguageUtils.getLocalizedString(this@EmailVerifyActivity, "very_email_verify_close", "Close")
        }
        closeButton.setDebouncedClickListener(listener = EmailVerifyCloseListener(this))
        footerLayout.addView(closeButton)
        rootLayout.addView(footerLayout, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ))
        setContentView(rootLayout)

        // With empty text, index 0 equals the length, so the first cell is drawn outlined.
        renderCode("")
        // Posts the countdown at once, so the Resend label is set without waiting for a tick.
        restartCountdown()
        // Gives the hidden field focus so that typing goes into it.
        codeField.requestFocus()
    }

    override fun onDestroy() {
        // The pending countdown is removed before the scope is cancelled, so neither runs against
        // the destroyed screen.
        handler.removeCallbacks(countdown)
        scope.cancel()
        super.onDestroy()
    }

    fun hideError() {
        errorView.visibility = View.GONE
    }

    /** Fills the cells from [text]; the next empty cell is outlined in the title colour. */
    fun renderCode(text: String) {
        cells.forEachIndexed { index, cell ->
            cell.text = text.getOrNull(index)?.toString() ?: ""
            cell.background = GradientDrawable().apply {
                setColor(authTheme.cardBackgroundColor)
                // Only the cell at text.length is outlined: "123" outlines the fourth cell, while
                // six characters outline none, since no index equals 6.
                setStroke(dp(1), if (index == text.length) authTheme.getTitleColor() else authTheme.cardBorderColor)
                cornerRadius = DisplayUtils.dpToPx(12f, this@EmailVerifyActivity)
            }
        }
    }

    fun submitCode(code: String) {
        LoadingView.show(this, null)
        // The job gets this activity and runs on the main thread; cancelling the scope in
        // onDestroy stops it.
        scope.launch { SubmitCodeJob(this@EmailVerifyActivity, code).run() }
    }

    fun clearSubmitting() {
        // Stops the animation and detaches the overlay from its parent. The shared instance is
        // then cleared even if none was showing.
        LoadingView.instance?.let { view ->
            view.stopRotation()
            (view.parent as? ViewGroup)?.removeView(view)
        }
        LoadingView.instance = null
    }

    fun showError(message: String) {
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }

    fun resendCode() {
        LoadingView.show(this, null)
        // requestCodeResend runs as an extension on the activity inside the same cancellable
        // scope.
        scope.launch { requestCodeResend() }
    }

    fun restartCountdown() {
        // Removing first drops any queued post, so calling this twice leaves one queued copy
        // rather than two.
        handler.removeCallbacks(countdown)
        handler.post(countdown)
    }

    /** Resend is enabled once the cooldown for this address is over; until then it counts down. */
    fun updateResendButton() {
        // Keyed by the e-mail from the intent, not by any text on screen.
        val seconds = ResendCooldown.getRemainingCooldownSeconds(email)
        // For example, 30 seconds gives a disabled button at half alpha reading "Resend code in 30
        // s"; at 0 it is enabled and reads "Resend code".
        resendButton.isEnabled = seconds <= 0
        resendButton.alpha = if (seconds > 0) 0.5f else 1f
        resendButton.text = if (seconds > 0) {
            String.format(LanguageUtils.getLocalizedString(this, "very_email_verify_resend_wait", "Resend code in %1\$d s"), seconds)
        } else {
            LanguageUtils.getLocalizedString(this, "very_email_verify_resend", "Resend code")
        }
    }

    private fun dp(value: Int) = DisplayUtils.dpToPx(value, this)

    private fun text(size: Float, color: Int) = TextView(this).apply {
        setTextColor(color)
        textSize = size
        typeface = InterTypefaces.getRegular(this@EmailVerifyActivity)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Unlike the e-mail screen's helper, this takes no label; the Resend text comes from
     * updateResendButton.
     */
    private fun button(color: Int) = TextView(this).apply {
        setTextColor(color)
        textSize = 17f
        typeface = InterTypefaces.getSemiBold(this@EmailVerifyActivity)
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
