package org.fensatra.sdk.internal

import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import org.fensatra.sdk.AuthActivity

/**
 * Opens the terms URL in an external browser when the user taps the linked
 * text in the terms block.
 */
internal class TermsLinkSpan(private val activity: AuthActivity) : ClickableSpan() {
    override fun onClick(widget: View) {
        val url = activity.termsUrl

        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url),
        )
        activity.startActivity(intent)
    }

    override fun updateDrawState(ds: TextPaint) {
        // Calling super first lets the theme colour and underline set below replace the default
        // link styling it applies.
        super.updateDrawState(ds)
        ds.color = activity.authTheme.termsLinkColor
        ds.isUnderlineText = true
    }
}
