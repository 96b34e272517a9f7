/*
 * Builds, in code and without a layout file, a themed error screen for a failed liveness check,
 * and decides what Back and Close report. onCreate reads the config, the raw error code and the
 * message from the launching intent. It then picks the theme and language and assembles a vertical
 * root: a centred icon, heading and body above two buttons pinned to the bottom. Both buttons
 * share one debounce timestamp. Close and Back both end in reportError, which turns the raw code
 * and message into an SdkError for SdkExitHandler.
 */
package org.fensatra.sdk

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.error.InterTypefaces
import org.fensatra.sdk.internal.AuthTheme
import org.fensatra.sdk.internal.AuthThemes
import org.fensatra.sdk.internal.ErrorCode
import org.fensatra.sdk.internal.ErrorCodeMapper
import org.fensatra.sdk.internal.ErrorFactory
import org.fensatra.sdk.internal.LanguageUtils
import org.fensatra.sdk.internal.LivenessErrorHandler
import org.fensatra.sdk.internal.SdkError

/**
 * Error screen shown after a failed liveness check. Retry reopens LivenessCheckActivity with the
 * same config, while Close or Back reports the error through SdkExitHandler.
 */
class LivenessErrorActivity : Activity() {

    /**
     * Set in onCreate before any view is built; every builder below reads it, so createRetryButton
     * and createCloseButton must not run earlier.
     */
    lateinit var authTheme: AuthTheme
    /**
     * Null when the intent has no "config" extra; the theme lookup then gets a null name and no
     * language is applied.
     */
    var config: VeryConfig? = null
    /**
     * Raw code string from the intent; onCreate compares it against the timeout code and
     * reportError maps it to an ErrorCode.
     */
    var errorCode: String = ErrorCode.UNKNOWN_ERROR.code
    /**
     * A blank value makes reportError fall back to a generated message.
     */
    var errorMessage: String = ""
    /**
     * Shared by both buttons, so a tap on either locks out both for 500 ms; for example Retry at
     * 1000 ms followed by Close at 1300 ms drops Close because 300 < 500.
     */
    var lastClickTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 33 the typed overload is used; older releases use the untyped, deprecated one.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                "config",
                VeryConfig::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("config")
        }

        errorCode = intent.getStringExtra("error_code")
            ?: ErrorCode.UNKNOWN_ERROR.code

        errorMessage = intent.getStringExtra("error_message") ?: ""

        authTheme = AuthThemes.getThemeByName(this, config?.themeMode)
        // Runs before any localized string is requested below, so every label lookup comes after
        // the language is applied.
        config?.language?.let { LanguageUtils.setLanguage(it) }

        // Every size below is written in dp and multiplied by this; at density 2.0 the 24 dp side
        // padding becomes 48 px.
        val density = resources.displayMetrics.density

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(authTheme.backgroundColor)
            val hPad = (24 * density).toInt()
            setPadding(hPad, 0, hPad, 0)
        }

        val centerContent = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        val iconSize = (128 * density).toInt()
        val palmIcon = ImageView(this).apply {
            // Any failure to open or decode the asset is swallowed, leaving an empty image that
            // still takes its 128 dp square.
            try {
                val bitmap = assets.open("hand-palm.png").use { BitmapFactory.decodeStream(it) }
                setImageBitmap(bitmap)
                // SRC_IN paints every non-transparent pixel in the title colour, so the icon
                // follows the theme.
                setColorFilter(authTheme.titleColor, android.graphics.PorterDuff.Mode.SRC_IN)
            } catch (_: Throwable) {}
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        centerContent.addView(palmIcon, LinearLayout.LayoutParams(iconSize, iconSize))

        // Only the exact LIVENESS_TIMEOUT code gets the timeout wording; any other code, including
        // the UNKNOWN_ERROR default, gets the generic heading and body.
        val isTimeout = errorCode == ErrorCode.LIVENESS_TIMEOUT.code
        val heading = if (isTimeout) {
            LanguageUtils.getLocalizedString(
                this, "liveness_error_timeout_title", "Verification timed out"
            )
        } else {
            LanguageUtils.getLocalizedString(this, "liveness_error_title", "Something went wrong")
        }
        val body = if (isTimeout) {
            LanguageUtils.getLocalizedString(
                this,
                "liveness_error_timeout_message",
                "We couldn't complete the check before the session ended. Please try again."
            )
        } else {
            LanguageUtils.getLocalizedString(
                this,
                "liveness_error_message",
                "We couldn't complete the liveness check. Please try again."
            )
        }

        val headingView = TextView(this).apply {
            text = heading
            setTextColor(authTheme.titleColor)
            textSize = 24f
            typeface = InterTypefaces.getBold(this@LivenessErrorActivity)
            gravity = Gravity.CENTER
        }
        centerContent.addView(headingView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = (40 * density).toInt() })

        val bodyView = TextView(this).apply {
            text = body
            setTextColor(authTheme.mutedColor)
            textSize = 16f
            typeface = InterTypefaces.getRegular(this@LivenessErrorActivity)
            gravity = Gravity.CENTER
        }
        centerContent.addView(bodyView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = (16 * density).toInt() })

        // Zero height with weight 1 makes the centred block take all the height left after the
        // button row, which keeps the buttons at the bottom of the screen.
        val contentParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        ).apply { gravity = Gravity.CENTER }
        root.addView(centerContent, contentParams)

        val buttonRow = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        // The LivenessErrorHandler object itself is the click action, invoked after the shared
        // debounce check.
        val retryButton = createRetryButton(
            LanguageUtils.getLocalizedString(this, "liveness_error_retry", "Retry"),
            LivenessErrorHandler(this)
        )
        buttonRow.addView(retryButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, (52 * density).toInt()
        ))

        val closeButton = createCloseButton(
            LanguageUtils.getLocalizedString(this, "liveness_error_close", "Close")
        ) { reportError() }
        buttonRow.addView(closeButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, (52 * density).toInt()
        ).apply { topMargin = (8 * density).toInt() })

        root.addView(buttonRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = (32 * density).toInt() })

        setContentView(root)
    }

    /**
     * super is not called, so Back does not close the screen here; it reports the error the same
     * way Close does.
     */
    override fun onBackPressed() {
        reportError()
    }

    /**
     * Filled button with a 12 dp rounded background in the theme's continue colours; clearing the
     * state list animator removes the default press elevation animation, and long labels are cut
     * with an ellipsis at the end.
     */
    fun createRetryButton(label: String, onClick: () -> Unit): Button {
        val density = resources.displayMetrics.density
        return Button(this).apply {
            text = label
            setTextColor(authTheme.continueButtonTextColor)
            typeface = InterTypefaces.getSemiBold(this@LivenessErrorActivity)
            textSize = 16f
            isAllCaps = false
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12 * density
                setColor(authTheme.continueButtonBackgroundColor)
            }
            stateListAnimator = null
            ellipsize = TextUtils.TruncateAt.END
            setOnClickListener {
                val currentTime = System.currentTimeMillis()
                // A tap within 500 ms of the last accepted tap on either button is dropped without
                // updating lastClickTime.
                if (currentTime - lastClickTime < 500) return@setOnClickListener
                lastClickTime = currentTime
                onClick()
            }
        }
    }

    /**
     * Uses the same debounce as Retry, but with a transparent background, the cancel text colour
     * and no ellipsis.
     */
    fun createCloseButton(label: String, onClick: () -> Unit): Button {
        return Button(this).apply {
            text = label
            setTextColor(authTheme.cancelButtonTextColor)
            typeface = InterTypefaces.getSemiBold(this@LivenessErrorActivity)
            textSize = 16f
            isAllCaps = false
            setBackgroundColor(Color.TRANSPARENT)
            stateListAnimator = null
            setOnClickListener {
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastClickTime < 500) return@setOnClickListener
                lastClickTime = currentTime
                onClick()
            }
        }
    }

    /**
     * A code that fromRawCode recognises keeps the intent message, or that code's factory message
     * when the intent message is blank. When fromRawCode returns null, the error becomes
     * UNKNOWN_ERROR with the intent message, or null when it is blank. For example code "XYZ" with
     * message "" yields buildErrorWithMessage(UNKNOWN_ERROR, null).
     */
    fun reportError() {
        val sdkError = ErrorCodeMapper.fromRawCode(errorCode)?.let { code ->
            val message = errorMessage.ifBlank {
                ErrorFactory.buildError(this, code).message
            }
            SdkError(code, message)
        } ?: run {
            val message = errorMessage.ifBlank { null }
            ErrorFactory.buildErrorWithMessage(
                this,
                ErrorCode.UNKNOWN_ERROR,
                message
            )
        }
        SdkExitHandler.exitWithError(this, sdkError)
    }
}
