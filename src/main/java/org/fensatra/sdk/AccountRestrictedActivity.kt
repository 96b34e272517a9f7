/*
 * Builds a themed "account restricted" screen in code, with a warning icon, a title, a message and
 * two footer buttons, and sends every exit through one fixed error result. onCreate takes the
 * theme from the VeryConfig extra into authTheme before any view is built. The companion dismiss,
 * the back press, finish() while a callback is registered, and a failed support-link launch all
 * end in finishWithRestrictedResult. That method builds an SDK_ACCOUNT_RESTRICTED error and passes
 * it to SdkExitHandler.finishActivity. openSupportUrl sends the support_url extra, or a built-in
 * address when it is missing, to an ACTION_VIEW intent without closing this screen.
 */
package org.fensatra.sdk

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.error.InterTypefaces
import org.fensatra.sdk.internal.AuthTheme
import org.fensatra.sdk.internal.AuthThemes
import org.fensatra.sdk.internal.ContactSupportClickListener
import org.fensatra.sdk.internal.DisplayUtils
import org.fensatra.sdk.internal.ErrorCode
import org.fensatra.sdk.internal.ErrorFactory
import org.fensatra.sdk.internal.LanguageUtils
import org.fensatra.sdk.internal.RestrictedDismissListener
import org.fensatra.sdk.internal.setDebouncedClickListener

/**
 * Screen shown when the account is restricted.
 * Offers Dismiss and Contact support; leaving it reports an SDK_ACCOUNT_RESTRICTED error.
 */
class AccountRestrictedActivity : Activity() {

    /**
     * Set in onCreate before any view is built, because the text colors, the background and the
     * Dismiss button's fill all read it.
     */
    private lateinit var authTheme: AuthTheme

    companion object {

        internal var restrictedRequestCode: Int = 0

        @JvmStatic
        fun dismiss(activity: AccountRestrictedActivity) {
            activity.finishWithRestrictedResult()
        }

        /**
         * Only a missing extra falls back to the default address. Uri.parse does not check its
         * input, so a bad value shows up only when startActivity fails, for example with
         * ActivityNotFoundException when no app can handle the link.
         */
        @JvmStatic
        fun openSupportUrl(activity: AccountRestrictedActivity) {
            val url = activity.intent.getStringExtra("support_url")
                ?: "https://vendor.example/support"
            try {
                // When the launch succeeds, this screen stays open in the back stack and no result
                // is sent. Coming back shows it again with both buttons.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                // No handler for the link: leave with the restricted result instead.
                activity.finishWithRestrictedResult()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This takes the same API-level branch as the pending screen. A missing extra leaves
        // config null, and a null themeMode is then passed to getThemeByName.
        val config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("config", VeryConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<VeryConfig>("config")
        }

        authTheme = AuthThemes.getThemeByName(this, config?.themeMode)

        val rootLayout = FrameLayout(this).apply {
            setBackgroundColor(authTheme.getBackgroundColor())
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        // A vertical column centered in the root. It has horizontal padding only, so its vertical
        // place comes from its CENTER gravity.
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(
                DisplayUtils.dpToPx(24, this@AccountRestrictedActivity), 0,
                DisplayUtils.dpToPx(24, this@AccountRestrictedActivity), 0
            )
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        val warningIcon = ImageView(this).apply {
            try {
                // Any exception from opening or decoding jumps to the catch and leaves the view
                // with no image. Unlike the pending screen's icon, no color filter is applied, so
                // the bitmap keeps its own colors in every theme.
                val inputStream = assets.open("warn.png")
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                setImageBitmap(bitmap)
            } catch (e: Exception) {
                // A missing icon asset leaves the image empty.
            }
            layoutParams = LinearLayout.LayoutParams(
                DisplayUtils.dpToPx(64, this@AccountRestrictedActivity),
                DisplayUtils.dpToPx(64, this@AccountRestrictedActivity)
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        contentLayout.addView(warningIcon)

        // An empty fixed-height View used as a spacer: 56 between the icon and the title. The one
        // further down gives 24 between the title and the message.
        contentLayout.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(56, this@AccountRestrictedActivity)
            )
        })

        val title = TextView(this).apply {
            text = LanguageUtils.getLocalizedString(
                this@AccountRestrictedActivity,
                "very_account_restricted_title",
                "Account restricted"
            )
            setTextColor(authTheme.getTitleColor())
            textSize = 29f
            typeface = InterTypefaces.getSemiBold(this@AccountRestrictedActivity)
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.3f)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        contentLayout.addView(title)

        contentLayout.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(24, this@AccountRestrictedActivity)
            )
        })

        // The "\n\n" in the default text leaves a blank line between the two sentences. The 1.625
        // line-height multiplier applies to every line, the blank one included.
        val message = TextView(this).apply {
            text = LanguageUtils.getLocalizedString(
                this@AccountRestrictedActivity,
                "very_account_restricted_message",
                "We've detected activity that violates our terms of service.\n\nIf you believe this is an error, contact support."
            )
            setTextColor(authTheme.getMutedColor())
            textSize = 16f
            typeface = InterTypefaces.getRegular(this@AccountRestrictedActivity)
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.625f)
            letterSpacing = -0.02f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        contentLayout.addView(message)

        rootLayout.addView(contentLayout)

        // The footer stacks the two buttons with an 8-unit spacer between them. It is pinned to
        // the bottom of the root with padding of 16 on the sides and 24 at the bottom.
        val footerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(
                DisplayUtils.dpToPx(16, this@AccountRestrictedActivity), 0,
                DisplayUtils.dpToPx(16, this@AccountRestrictedActivity),
                DisplayUtils.dpToPx(24, this@AccountRestrictedActivity)
            )
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
            }
        }

        // Only the Dismiss button gets this filled, rounded background. The support button has no
        // background and shows as plain text on the screen color.
        val buttonBackground = GradientDrawable().apply {
            setColor(authTheme.getContinueButtonBackgroundColor())
            // cornerRadius takes a float, so the Float overload of dpToPx is used.
            cornerRadius = DisplayUtils.dpToPx(12f, this@AccountRestrictedActivity)
        }

        val dismissButton = TextView(this).apply {
            text = LanguageUtils.getLocalizedString(
                this@AccountRestrictedActivity,
                "very_account_restricted_dismiss",
                "Dismiss"
            )
            setTextColor(authTheme.getContinueButtonTextColor())
            textSize = 17f
            typeface = InterTypefaces.getSemiBold(this@AccountRestrictedActivity)
            gravity = Gravity.CENTER
            background = buttonBackground
            setPadding(
                DisplayUtils.dpToPx(8, this@AccountRestrictedActivity),
                DisplayUtils.dpToPx(16, this@AccountRestrictedActivity),
                DisplayUtils.dpToPx(8, this@AccountRestrictedActivity),
                DisplayUtils.dpToPx(16, this@AccountRestrictedActivity)
            )
            isClickable = true
            isFocusable = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        dismissButton.setDebouncedClickListener(
            listener = RestrictedDismissListener(this@AccountRestrictedActivity)
        )
        footerLayout.addView(dismissButton)

        // An empty View used as an 8-unit gap between the two buttons.
        footerLayout.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(8, this@AccountRestrictedActivity)
            )
        })

        val supportButton = TextView(this).apply {
            text = LanguageUtils.getLocalizedString(
                this@AccountRestrictedActivity,
                "very_account_restricted_contact_support",
                "Contact support"
            )
            // This uses the theme's cancel-button text color rather than the continue color,
            // setting this button apart from the filled Dismiss button above it.
            setTextColor(authTheme.getCancelButtonTextColor())
            textSize = 17f
            typeface = InterTypefaces.getSemiBold(this@AccountRestrictedActivity)
            gravity = Gravity.CENTER
            setPadding(
                DisplayUtils.dpToPx(8, this@AccountRestrictedActivity),
                DisplayUtils.dpToPx(16, this@AccountRestrictedActivity),
                DisplayUtils.dpToPx(8, this@AccountRestrictedActivity),
                DisplayUtils.dpToPx(16, this@AccountRestrictedActivity)
            )
            // These flags let the plain TextView take touches and keyboard focus the way a button
            // does; the click action is attached just below.
            isClickable = true
            isFocusable = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        supportButton.setDebouncedClickListener(
            listener = ContactSupportClickListener(this@AccountRestrictedActivity)
        )
        footerLayout.addView(supportButton)

        rootLayout.addView(footerLayout)
        // The full tree, with the content column and the footer, is installed as the content in
        // one call after both are built.
        setContentView(rootLayout)
    }

    // While a callback is registered, finishing goes through the result path.
    override fun finish() {
        if (LivenessCallbackRegistry.getCallback() != null) {
            finishWithRestrictedResult()
        } else {
            // With no callback registered, the platform finish runs directly and SdkExitHandler is
            // not called.
            super.finish()
        }
    }

    /**
     * super is never called, so back always reports the restricted result instead of simply
     * closing the screen.
     */
    override fun onBackPressed() {
        finishWithRestrictedResult()
    }

    private fun finishWithRestrictedResult() {
        // The message argument is null. Whatever text error.message holds below therefore comes
        // from ErrorFactory alone.
        val error = ErrorFactory.buildErrorWithMessage(
            this,
            ErrorCode.SDK_ACCOUNT_RESTRICTED,
            null
        )
        // The error field gets the inner code value, read through the built error's code, and the
        // message is copied across. userId is always empty here, while the pending screen copies
        // user_id from the intent.
        val result = VeryResult(
            code = "error",
            userId = "",
            error = error.code.code,
            errorMessage = error.message
        )
        // This is fixed to "restricted" and ignores any user_status extra. The pending screen
        // copies that extra instead.
        result.userStatus = "restricted"
        SdkExitHandler.finishActivity(this, result, null)
    }
}
