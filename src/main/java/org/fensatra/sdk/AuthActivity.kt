/*
 * Builds the consent screen in code during `onCreate`. It reads the config from the intent, sets
 * the language and theme, then starts loading the partner's app info on `scope`, reusing a copy
 * cached in the companion. Continue shows the loading overlay and runs `AuthFlowRouter` as a
 * coroutine. The router reads and writes `session` through `getSession` and `setSession` and calls
 * back into the internal methods. The child screens report back through `onActivityResult`. E-mail
 * input leads to code verification, a verified e-mail updates the session's statuses and routes
 * it, and the scan screen either restarts a step or ends this screen. `scope` is cancelled in
 * `onDestroy`, so work still pending stops with the screen.
 */
package org.fensatra.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.error.ErrorPresentations
import app.error.ErrorReason
import app.error.InterTypefaces
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.fensatra.sdk.internal.AppInfoLoader
import org.fensatra.sdk.internal.AppInfoResponse
import org.fensatra.sdk.internal.AuthAnimationEndListener
import org.fensatra.sdk.internal.AuthBitmapAction
import org.fensatra.sdk.internal.AuthCloseClickHandler
import org.fensatra.sdk.internal.AuthFlowRouter
import org.fensatra.sdk.internal.AuthIntents
import org.fensatra.sdk.internal.AuthStartClickListener
import org.fensatra.sdk.internal.AuthTheme
import org.fensatra.sdk.internal.AuthThemes
import org.fensatra.sdk.internal.BottomSheetConfig
import org.fensatra.sdk.internal.BottomSheetView
import org.fensatra.sdk.internal.CreateSessionResponse
import org.fensatra.sdk.internal.DisplayUtils
import org.fensatra.sdk.internal.IntentFactory
import org.fensatra.sdk.internal.LanguageUtils
import org.fensatra.sdk.internal.PrivacyLinkSpan
import org.fensatra.sdk.internal.RestrictedNavigator
import org.fensatra.sdk.internal.SdkError
import org.fensatra.sdk.internal.ShowErrorOnceAction
import org.fensatra.sdk.internal.SupportLinkOpener
import org.fensatra.sdk.internal.TermsLinkSpan
import org.fensatra.sdk.internal.launchEmailVerification
import org.fensatra.sdk.internal.loadPartnerLogo
import org.fensatra.sdk.internal.setDebouncedClickListener

/**
 * Consent screen that starts the flow: the partner app's name and logo, the terms and privacy
 * links, Continue and Close. Continue creates a session and routes it to the account screens, the
 * e-mail entry or the scan screen. Shown full screen or as a sheet over the calling screen.
 */
class AuthActivity : Activity() {

    /**
     * Null when the intent carries no `config` extra. `routeVerifiedSession` then does nothing,
     * and `openScanner` passes a null config on.
     */
    internal var config: VeryConfig? = null
        private set
    /**
     * Set in `onCreate` before any view is built. Reading it earlier throws.
     */
    internal lateinit var authTheme: AuthTheme
        private set
    /**
     * Any value other than the bottom-sheet name, including a missing extra, means full screen.
     */
    internal val isBottomSheetStyle: Boolean
        get() = intent.getStringExtra("presentation_style") == VeryPresentationStyle.BOTTOM_SHEET.name
    internal val termsUrl = "https://vendor.example/legal/terms"
    /**
     * Main-thread scope for loading, routing and logo work. Cancelling it in `onDestroy` also
     * stops the router.
     */
    internal val scope = MainScope()

    /**
     * Filled in by the router through `setSession` and updated after e-mail verification.
     * `openScanner` does nothing without it.
     */
    private var session: CreateSessionResponse? = null
    private lateinit var rootLayout: FrameLayout
    private lateinit var sheet: LinearLayout
    private lateinit var titleView: TextView

    companion object {
        /**
         * The three request codes are matched in `onActivityResult`. A result with any other code
         * is ignored there.
         */
        private const val REQUEST_EMAIL_INPUT = 1002
        private const val REQUEST_EMAIL_VERIFY = 1003
        private const val REQUEST_SCAN = 1004

        /** Outlives the screen, so a later load failure shows no error sheet. */
        private var cachedAppInfo: AppInfoResponse? = null

        /**
         * Static entry point that delegates building the intent to `AuthIntents`.
         */
        @JvmStatic
        fun createIntent(context: Context, config: VeryConfig, presentationStyle: VeryPresentationStyle): Intent =
            AuthIntents.createAuthIntent(context, config, presentationStyle)

        @JvmStatic
        fun startVerification(activity: AuthActivity) {
            // Continue: the loading overlay stays until the session is created and routed.
            activity.showLoading()
            // The router object is itself the coroutine body, so it is cancelled when the screen
            // is destroyed.
            activity.scope.launch(block = AuthFlowRouter(activity))
        }

        /**
         * Finds the partner logo view by the id set in `onCreate`. It does nothing if the view is
         * absent.
         */
        @JvmStatic
        fun applyLogoBitmap(activity: AuthActivity, bitmap: Bitmap) {
            activity.findViewById<ImageView>(android.R.id.icon)?.setImageBitmap(bitmap)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 33 the extra is read through the type-checked overload. Older versions use the
        // deprecated untyped one.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("config", VeryConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("config")
        }
        // This is the flow's first screen, so the language is set here for every later screen.
        config?.language?.let { LanguageUtils.setLanguage(it) }
        // A null config passes a null theme name to `getThemeByName`.
        authTheme = AuthThemes.getThemeByName(this, config?.themeMode)

        // The window is translucent (manifest); the full-screen style paints it, the sheet style
        // dims the calling screen behind the sheet.
        rootLayout = FrameLayout(this).apply {
            setBackgroundColor(if (isBottomSheetStyle) 0x66000000 else authTheme.getBackgroundColor())
        }

        sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Inner padding of 24 dp on every side, for both styles.
            setPadding(dp(24), dp(24), dp(24), dp(24))
            if (isBottomSheetStyle) {
                background = GradientDrawable().apply {
                    // A card colour of 0 counts as unset, and the plain background colour is used
                    // instead.
                    setColor(authTheme.cardBackgroundColor.takeIf { it != 0 } ?: authTheme.backgroundColor)
                    val r = DisplayUtils.dpToPx(24f, this@AuthActivity)
                    // The pairs are the x and y radii for the top-left, top-right, bottom-right
                    // and bottom-left corners. Only the top corners are rounded, because the sheet
                    // sits on the bottom edge.
                    cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                }
                // A tap on the sheet itself must not reach the dimmed area behind it.
                isClickable = true
            }
        }

        // The SDK logo and the partner logo, each in its ring.
        val logos = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // The first ring holds the SDK's own logo from the app's assets.
        logos.addView(ringedLogo(authTheme.logoRingColor).apply {
            try {
                // An undecodable stream gives a null bitmap, which also leaves the ring empty.
                assets.open("loading-logo.png").use { setImageBitmap(BitmapFactory.decodeStream(it)) }
            } catch (e: Exception) {
                // A missing asset leaves the ring empty.
            }
        })
        logos.addView(ringedLogo(authTheme.partnerLogoRingColor).apply {
            // This id is how `applyLogoBitmap` finds the partner logo once it has loaded.
            id = android.R.id.icon
            (layoutParams as LinearLayout.LayoutParams).leftMargin = dp(16)
        })
        sheet.addView(logos)

        // Filled in with the partner's name once the app info arrives.
        titleView = bodyText(24f, authTheme.getTitleColor()).apply {
            // Same style as the buttons' text, set apart from the regular body text.
            typeface = InterTypefaces.getSemiBold(this@AuthActivity)
            setPadding(0, dp(16), 0, dp(8))
        }
        sheet.addView(titleView)

        sheet.addView(bodyText(15f, authTheme.getMutedColor()).apply {
            text = LanguageUtils.getLocalizedString(
                this@AuthActivity,
                "very_auth_message",
                "Scan your palm to confirm it's you. It only takes a few seconds."
            )
        })

        // The link labels are looked up separately so their positions can be found in the
        // formatted sentence.
        val termsLink = LanguageUtils.getLocalizedString(this, "very_auth_terms_link", "Terms of Service")
        val privacyLink = LanguageUtils.getLocalizedString(this, "very_auth_privacy_link", "Privacy Policy")
        // Positional placeholders let a translation put the two links in either order.
        val termsText = String.format(
            LanguageUtils.getLocalizedString(this, "very_auth_terms", "By continuing, you agree to the %1\$s and %2\$s."),
            termsLink,
            privacyLink
        )
        sheet.addView(bodyText(13f, authTheme.getMutedColor()).apply {
            text = SpannableString(termsText).apply {
                // `indexOf` finds the first occurrence. If a translated sentence lacks the link
                // text, that link simply gets no span.
                val termsStart = termsText.indexOf(termsLink)
                if (termsStart >= 0) setSpan(TermsLinkSpan(this@AuthActivity), termsStart, termsStart + termsLink.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                val privacyStart = termsText.indexOf(privacyLink)
                if (privacyStart >= 0) setSpan(PrivacyLinkSpan(this@AuthActivity), privacyStart, privacyStart + privacyLink.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // Without a movement method, taps on the spans would not reach them.
            movementMethod = LinkMovementMethod.getInstance()
            setPadding(0, dp(20), 0, dp(12))
        })

        val continueButton = button(
            LanguageUtils.getLocalizedString(this, "very_auth_continue", "Continue"),
            authTheme.getContinueButtonTextColor()
        ).apply {
            background = GradientDrawable().apply {
                setColor(authTheme.getContinueButtonBackgroundColor())
                cornerRadius = DisplayUtils.dpToPx(12f, this@AuthActivity)
            }
        }
        // Continue leads into `startVerification` through this listener.
        continueButton.setDebouncedClickListener(listener = AuthStartClickListener(this))
        sheet.addView(continueButton)

        val closeButton = button(
            LanguageUtils.getLocalizedString(this, "very_auth_close", "Close"),
            authTheme.getCancelButtonTextColor()
        ).apply {
            background = GradientDrawable().apply {
                // Only a border is drawn with no fill, so Close looks lighter than Continue.
                setStroke(dp(1), authTheme.cancelButtonBorderColor)
                cornerRadius = DisplayUtils.dpToPx(12f, this@AuthActivity)
            }
            (layoutParams as LinearLayout.LayoutParams).topMargin = dp(8)
        }
        // Back calls this same handler from `onBackPressed`.
        closeButton.setDebouncedClickListener(listener = AuthCloseClickHandler(this))
        sheet.addView(closeButton)

        // Full width and as tall as its content, pinned to the bottom edge for the sheet style and
        // centred otherwise.
        rootLayout.addView(sheet, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            if (isBottomSheetStyle) Gravity.BOTTOM else Gravity.CENTER
        ))
        // The content must be set before the post below, so the sheet gets measured.
        setContentView(rootLayout)

        if (isBottomSheetStyle) {
            // Slides up from below the screen once the sheet has its height.
            sheet.post {
                // Posted to run after layout, when the height is known. The sheet starts one
                // height below its place and slides to 0 over 300 ms.
                sheet.translationY = sheet.height.toFloat()
                sheet.animate().translationY(0f).setDuration(300L).start()
            }
        }

        // A cached name and logo show at once, before the loader answers.
        cachedAppInfo?.let { applyAppInfo(it) }
        // The overlay stays until loading or routing code removes it with `hideLoading` or covers
        // it with `showErrorSheet`.
        showLoading()
        // The cached value is handed to the loader, which per the companion's note keeps a later
        // load failure from showing an error sheet.
        scope.launch { AppInfoLoader(this@AuthActivity, cachedAppInfo).load() }
    }

    override fun onDestroy() {
        // Cancelled first, so no coroutine touches the views while the activity is torn down.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The handler receives the root layout as the clicked view.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back is the same as Close.
        AuthCloseClickHandler(this)(rootLayout)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // `super` runs first. All three cases then end with a step of the flow or with this screen
        // finishing.
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_EMAIL_INPUT -> {
                // A missing e-mail is treated the same as a cancelled input.
                val email = data?.getStringExtra("email")
                if (resultCode == RESULT_OK && email != null) {
                    showLoading()
                    // The overlay covers the screen while the verification step starts.
                    scope.launch { launchEmailVerification(this@AuthActivity, email) }
                } else {
                    // Leaving the e-mail input without an address ends the whole flow as
                    // cancelled.
                    SdkExitHandler.exitCancelled(this)
                }
            }
            REQUEST_EMAIL_VERIFY -> {
                // Copied to a local so the null check holds for the rest of the branch.
                val current = session
                // Missing status extras become empty strings and so fall through to the scan
                // screen in `routeVerifiedSession`.
                if (resultCode == RESULT_OK && data != null && current != null) {
                    // The code screen returns the session's statuses after the e-mail is proven.
                    val updated = current.copyWithStatuses(
                        data.getStringExtra("user_status").orEmpty(),
                        data.getStringExtra("flow").orEmpty(),
                        data.getStringExtra("account_status").orEmpty()
                    )
                    session = updated
                    routeVerifiedSession(updated)
                } else {
                    SdkExitHandler.exitCancelled(this)
                }
            }
            REQUEST_SCAN -> when (resultCode) {
                // The person goes back to entering an e-mail from this screen.
                ScanActivity.RESULT_RESTART_EMAIL_INPUT -> launchEnrollment()
                // The consent screen stays for another Continue.
                ScanActivity.RESULT_RESTART_CONSENT -> Unit
                // The scan screen has delivered the result, or handed it to an account screen.
                else -> finishAfterResult()
            }
        }
    }

    /** After the e-mail step: the same routing as a new session, without the e-mail step. */
    private fun routeVerifiedSession(verified: CreateSessionResponse) {
        // Without a config there is nothing to route, and the screen stays as it is.
        val cfg = config ?: return
        when (verified.userStatus) {
            "restricted" -> {
                // Started without a request code, so this screen finishes and the restricted
                // screen owns the result from here on.
                startActivity(RestrictedNavigator.createIntent(this, cfg))
                finishAfterResult()
            }
            "pending" -> {
                // Same pattern as above for pending users: start the next screen, then leave.
                startActivity(IntentFactory.createIntent(this, cfg))
                finishAfterResult()
            }
            else -> openScanner(enteredViaEmail = true)
        }
    }

    /**
     * The router reads and replaces the session through these two methods.
     */
    internal fun getSession(): CreateSessionResponse? = session

    internal fun setSession(newSession: CreateSessionResponse) {
        session = newSession
    }

    /**
     * Stored in the companion, so every later instance in the same process starts from this copy.
     */
    internal fun cacheAppInfo(info: AppInfoResponse) {
        cachedAppInfo = info
    }

    /**
     * Sets the title from the app name, then takes the logo from the cache file if it decodes.
     * Otherwise it downloads the logo on the IO dispatcher. Without a URL the partner ring stays
     * empty.
     */
    internal fun applyAppInfo(info: AppInfoResponse) {
        titleView.text = String.format(
            LanguageUtils.getLocalizedString(this, "very_auth_title", "%1\$s would like to verify you"),
            info.appName
        )
        val cacheFile = File(cacheDir, "very_partner_logo.png")
        // A corrupt cache file decodes to null and leads to a new download.
        val cached = if (cacheFile.exists()) cacheFile.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) } else null
        if (cached != null) {
            // The bitmap is applied by a coroutine on the main scope, so the view is only touched
            // on the main thread.
            scope.launch(block = AuthBitmapAction(this, cached))
        } else {
            val logoUrl = info.appLogoUrl ?: return
            scope.launch(Dispatchers.IO) { loadPartnerLogo(logoUrl, cacheFile, this@AuthActivity) }
        }
    }

    /**
     * Shared by Continue, app info loading and e-mail verification.
     */
    internal fun showLoading() {
        LoadingView.show(this, null)
    }

    internal fun hideLoading() {
        // Stops the animation and detaches the shared overlay. Clearing the static instance
        // afterwards lets the next `showLoading` start fresh. Nothing happens when no overlay
        // exists.
        LoadingView.instance?.let { view ->
            view.stopRotation()
            (view.parent as? ViewGroup)?.removeView(view)
        }
        LoadingView.instance = null
    }

    /** Error sheet over this screen; its button (or a swipe) ends the flow with [error], once. */
    internal fun showErrorSheet(error: SdkError) {
        // Removed first, so the error sheet is not hidden under the overlay.
        hideLoading()
        val presentation = ErrorPresentations.forError(error)
        // The icon is scaled to 56 dp square. A missing or undecodable asset gives a sheet without
        // an icon.
        val icon = try {
            assets.open("${presentation.iconAsset}.png").use { stream ->
                BitmapFactory.decodeStream(stream)?.let {
                    BitmapDrawable(resources, Bitmap.createScaledBitmap(it, dp(56), dp(56), true))
                }
            }
        } catch (e: Exception) {
            null
        }
        // In order: icon, title, body, main button label, an unset slot, and the support label.
        // The support label is null unless the error is a setup issue.
        val sheetConfig = BottomSheetConfig(
            icon,
            LanguageUtils.getLocalizedString(this, presentation.titleKey, presentation.defaultTitle),
            LanguageUtils.getLocalizedString(this, presentation.bodyKey, presentation.defaultBody),
            LanguageUtils.getLocalizedString(this, presentation.ctaKey, presentation.defaultCTA),
            null,
            // A setup problem can only be solved by the partner, so the sheet offers support.
            if (presentation.category == ErrorReason.SETUP_ISSUE) {
                LanguageUtils.getLocalizedString(this, "error_cta_contact_support", "Contact support")
            } else {
                null
            }
        )
        // The flag starts false and is shared by every trigger, so the button and a swipe together
        // end the flow once.
        val finishOnce = ShowErrorOnceAction(Ref.BooleanRef(), this, error)
        BottomSheetView(this).apply {
            // Falls back to the `system` theme name when there is no config.
            applyConfig(sheetConfig, config?.themeMode ?: "system")
            onAction = { finishOnce() }
            onSupport = SupportLinkOpener(this@AuthActivity)
            // Attached to the root layout, so it covers the consent content in both styles.
            attachTo(rootLayout)
        }
    }

    /** Close in the sheet style: the sheet slides out, then the flow ends cancelled. */
    internal fun dismissSheet() {
        // Reverses the slide-in: the sheet moves one height down over 300 ms, and the listener
        // runs once the animation ends.
        sheet.animate().translationY(sheet.height.toFloat()).setDuration(300L)
            .setListener(AuthAnimationEndListener(this)).start()
    }

    /** Leaves without a result: the next screen, or the scan screen before, owns the callback. */
    internal fun finishAfterResult() {
        // No result is set here. The next screen, or the scan screen earlier, delivers the
        // callback.
        finish()
    }

    /**
     * Does nothing without a session. The scan screen gets the session's id, token, nonce with its
     * expiry, statuses, and whether the e-mail step came first.
     */
    internal fun openScanner(enteredViaEmail: Boolean = false) {
        val current = session ?: return
        val scanIntent = Intent(this, ScanActivity::class.java).apply {
            putExtra(ScanActivity.EXTRA_CONFIG, config)
            putExtra(ScanActivity.EXTRA_SESSION_ID, current.sessionId)
            putExtra(ScanActivity.EXTRA_SESSION_TOKEN, current.sessionToken)
            putExtra(ScanActivity.EXTRA_SESSION_NONCE, current.nonce)
            putExtra(ScanActivity.EXTRA_SESSION_NONCE_EXPIRES_AT, current.nonceExpiresAt)
            putExtra(ScanActivity.EXTRA_SESSION_USER_STATUS, current.userStatus)
            putExtra(ScanActivity.EXTRA_SESSION_FLOW, current.flow)
            putExtra(ScanActivity.EXTRA_SESSION_ENTERED_VIA_EMAIL, enteredViaEmail)
        }
        // The scan screen answers under `REQUEST_SCAN`, handled in `onActivityResult`.
        @Suppress("DEPRECATION")
        startActivityForResult(scanIntent, REQUEST_SCAN)
    }

    internal fun launchEnrollment() {
        // Called from the router and again when the scan screen asks to restart e-mail input. The
        // answer comes back under `REQUEST_EMAIL_INPUT`.
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(this, EmailInputActivity::class.java).putExtra("config", config), REQUEST_EMAIL_INPUT)
    }

    /**
     * Converts through `DisplayUtils`, so every size here scales with the screen density.
     */
    private fun dp(value: Int) = DisplayUtils.dpToPx(value, this)

    /**
     * A 56 dp square with a 2 dp oval ring and 10 dp padding, which leaves 36 dp for the image.
     */
    private fun ringedLogo(ringColor: Int) = ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setPadding(dp(10), dp(10), dp(10), dp(10))
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(dp(2), ringColor)
        }
        layoutParams = LinearLayout.LayoutParams(dp(56), dp(56))
    }

    private fun bodyText(size: Float, color: Int) = TextView(this).apply {
        setTextColor(color)
        textSize = size
        typeface = InterTypefaces.getRegular(this@AuthActivity)
        gravity = Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * A `TextView` made clickable and focusable, so it can take taps and keyboard focus like a
     * button.
     */
    private fun button(label: String, color: Int) = TextView(this).apply {
        text = label
        setTextColor(color)
        textSize = 16f
        typeface = InterTypefaces.getSemiBold(this@AuthActivity)
        gravity = Gravity.CENTER
        setPadding(dp(8), dp(14), dp(8), dp(14))
        isClickable = true
        isFocusable = true
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}
