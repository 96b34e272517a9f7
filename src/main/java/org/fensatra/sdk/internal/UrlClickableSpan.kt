package org.fensatra.sdk.internal

import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import org.fensatra.sdk.AuthActivity

/**
 * ClickableSpan that opens the activity's URL in a browser when tapped and styles the text:
 * color from [AuthTheme.termsLinkColor] and underline always on.
 */
internal class UrlClickableSpan(private val activity: AuthActivity) : ClickableSpan() {
    /**
     * Opens the privacy URL with a generic VIEW intent.
     */
    override fun onClick(view: View) {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(activity.getPrivacyUrl()))
        )
    }

    override fun updateDrawState(ds: TextPaint) {
        // The super call applies the default link color and underline first. The two lines below
        // override both.
        super.updateDrawState(ds)
        ds.color = activity.getAuthTheme().termsLinkColor
        ds.isUnderlineText = true
    }
}
