/*
 * Opens the support page in whichever app handles a view intent. If starting the activity throws,
 * the exception is swallowed and the action does nothing.
 */
package org.fensatra.sdk.internal

import android.content.Intent
import android.net.Uri
import org.fensatra.sdk.AuthActivity

internal class SupportLinkOpener(
    private val activity: AuthActivity
) : () -> Unit {

    override fun invoke() {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://palmsdk.example/support")))
        } catch (e: Exception) { }
        
    }

}
