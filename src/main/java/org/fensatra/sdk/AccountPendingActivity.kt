/*
 * Builds a themed "registration in progress" screen entirely in code, with an icon, a title, a
 * message and a Dismiss button pinned to the bottom, then turns every way of leaving it into one
 * result. onCreate reads the VeryConfig extra to choose the theme and stores it in authTheme,
 * which each view built afterwards reads for its colors. The back press, finish() while a callback
 * is registered, and the companion dismiss all end in finishWithResult. That method reads user_id,
 * signed_token and user_status from the launching intent and hands the outcome to SdkExitHandler.
 */
package org.fensatra.sdk

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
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
import org.fensatra.sdk.internal.DisplayUtils
import org.fensatra.sdk.internal.LanguageUtils
import org.fensatra.sdk.internal.AccountPendingClickHandler
import org.fensatra.sdk.internal.setDebouncedClickListener

/**
 * Screen shown while the account registration is still being completed.
 * Leaving it returns a successful result when a user id was passed in, otherwise the flow is cancelled.
 */
class AccountPendingActivity : Activity() {

    /**
     * Set as the first step of onCreate after the config is read, because every color and the
     * button background below read it; reading a lateinit before that would throw.
     */
    private lateinit var authTheme: AuthTheme

    companion object {

        internal var pendingRequestCode: Int = 0

        @JvmStatic
        fun dismiss(activity: AccountPendingActivity) {
            activity.finishWithResult()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 33 and up, the typed getParcelableExtra overload is used; older releases only
        // have the deprecated untyped one. A missing extra gives null, and config?.themeMode then
        // passes null on to getThemeByName.
        val config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("config", VeryConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<VeryConfig>("config")
        }

        authTheme = AuthThemes.getThemeByName(this, config?.themeMode)

        // The root FrameLayout places two children independently: the content column centered and
        // the footer at the bottom. Neither one reserves space for the other.
        val rootLayout = FrameLayout(this).apply {
            setBackgroundColor(authTheme.getBackgroundColor())
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Only horizontal padding is set; top and bottom are 0, so the column's vertical
            // position comes solely from its CENTER gravity in the root.
            setPadding(
                DisplayUtils.dpToPx(24, this@AccountPendingActivity), 0,
                DisplayUtils.dpToPx(24, this@AccountPendingActivity), 0
            )
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        val logo = ImageView(this).apply {
            try {
                // use closes the asset stream whether decoding succeeds or throws. SRC_IN keeps
                // the bitmap's alpha shape but paints it in the title color, so the icon follows
                // the theme.
                assets.open("time-line.png").use { logoStream ->
                    setImageBitmap(BitmapFactory.decodeStream(logoStream))
                    setColorFilter(
                        authTheme.getTitleColor(),
                        PorterDuff.Mode.SRC_IN
                    )
                }
            } catch (e: Exception) {
                // A missing icon asset leaves the image empty.
            }
            layoutParams = LinearLayout.LayoutParams(
                DisplayUtils.dpToPx(64, this@AccountPendingActivity),
                DisplayUtils.dpToPx(64, this@AccountPendingActivity)
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        contentLayout.addView(logo)

        // An empty fixed-height View used as a spacer: 56 between the icon and the title. The one
        // further down gives 24 between the title and the message.
        contentLayout.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(56, this@AccountPendingActivity)
            )
        })

        val title = TextView(this).apply {
            // The key is passed together with an English literal as the third argument, the
            // default text for this string.
            text = LanguageUtils.getLocalizedString(
                this@AccountPendingActivity,
                "very_account_pending_title",
                "We're completing your registration"
            )
            setTextColor(authTheme.getTitleColor())
            // A float assigned to textSize is taken in sp, so the text scales with the user's font
            // size setting.
            textSize = 29f
            typeface = InterTypefaces.getSemiBold(this@AccountPendingActivity)
            gravity = Gravity.CENTER
            // No extra pixels are added, and each line is 1.3 times the font's normal line height.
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
                DisplayUtils.dpToPx(24, this@AccountPendingActivity)
            )
        })

        val message = TextView(this).apply {
            text = LanguageUtils.getLocalizedString(
                this@AccountPendingActivity,
                "very_account_pending_message",
                "You can leave this screen and check back later."
            )
            setTextColor(authTheme.getMutedColor())
            textSize = 16f
            typeface = InterTypefaces.getRegular(this@AccountPendingActivity)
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

        // The footer padding is 16 on the left and right, 0 on top and 24 at the bottom, which
        // keeps the button off the bottom edge of the screen.
        val footerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(
                DisplayUtils.dpToPx(16, this@AccountPendingActivity), 0,
                DisplayUtils.dpToPx(16, this@AccountPendingActivity),
                DisplayUtils.dpToPx(24, this@AccountPendingActivity)
            )
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
            }
        }

        val buttonBackground = GradientDrawable().apply {
            setColor(authTheme.getContinueButtonBackgroundColor())
            // cornerRadius takes a float, so the Float overload of dpToPx is used.
            cornerRadius = DisplayUtils.dpToPx(12f, this@AccountPendingActivity)
        }

        val dismissButton = TextView(this).apply {
            text = LanguageUtils.getLocalizedString(
                this@AccountPendingActivity,
                "very_account_pending_dismiss",
                "Dismiss"
            )
            setTextColor(authTheme.getContinueButtonTextColor())
            textSize = 17f
            typeface = InterTypefaces.getSemiBold(this@AccountPendingActivity)
            gravity = Gravity.CENTER
            background = buttonBackground
            setPadding(
                DisplayUtils.dpToPx(8, this@AccountPendingActivity),
                DisplayUtils.dpToPx(16, this@AccountPendingActivity),
                DisplayUtils.dpToPx(8, this@AccountPendingActivity),
                DisplayUtils.dpToPx(16, this@AccountPendingActivity)
            )
            // These flags let the plain TextView take touches and keyboard focus the way a button
            // does. Its action comes only from the listener attached below.
            isClickable = true
            isFocusable = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        dismissButton.setDebouncedClickListener(
            listener = AccountPendingClickHandler(this@AccountPendingActivity)
        )
        footerLayout.addView(dismissButton)

        rootLayout.addView(footerLayout)
        // The whole view tree is assembled before it is installed as the content in a single call.
        setContentView(rootLayout)
    }

    // While a callback is registered, finishing goes through the result path.
    override fun finish() {
        if (LivenessCallbackRegistry.getCallback() != null) {
            finishWithResult()
        } else {
            // With no callback registered, the platform finish runs directly and SdkExitHandler is
            // not called.
            super.finish()
        }
    }

    /**
     * super is never called here, so the system's default finish is skipped. The result path runs
     * whether or not a callback is registered.
     */
    override fun onBackPressed() {
        finishWithResult()
    }

    private fun finishWithResult() {
        // Only whether user_id is present is tested, not its content; its presence alone decides
        // between the success and cancel branches.
        val userId = intent.getStringExtra("user_id")

        if (userId != null) {
            // signed_token and user_status may each be missing and then stay null in the result;
            // only user_id is required for the success branch.
            val signedToken = intent.getStringExtra("signed_token")
            val result = VeryResult(
                code = "success",
                userId = userId,
                signedToken = signedToken
            )
            result.userStatus = intent.getStringExtra("user_status")
            SdkExitHandler.exit(this, result)
        } else {
            SdkExitHandler.exitCancelled(this)
        }
    }
}
