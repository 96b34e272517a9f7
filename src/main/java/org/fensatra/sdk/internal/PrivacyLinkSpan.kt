/*
 * A clickable text span that opens the privacy page through an ACTION_VIEW intent. It draws itself
 * in the theme's title colour with an underline.
 */
package org.fensatra.sdk.internal

import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import org.fensatra.sdk.AuthActivity

internal class PrivacyLinkSpan(private val activity: AuthActivity) : ClickableSpan() {
    override fun onClick(widget: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/legal/privacy"))
        activity.startActivity(intent)
    }

    override fun updateDrawState(ds: TextPaint) {
        // The super call applies the default link styling first. The colour and underline set
        // after it override those defaults.
        super.updateDrawState(ds)
        ds.color = activity.authTheme.titleColor
        ds.isUnderlineText = true
    }
}
