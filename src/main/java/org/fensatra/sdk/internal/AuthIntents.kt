/*
 * Builds the intent that opens AuthActivity, carrying the config and the presentation style's enum
 * name as extras.
 */
package org.fensatra.sdk.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.fensatra.sdk.AuthActivity
import org.fensatra.sdk.VeryConfig
import org.fensatra.sdk.VeryPresentationStyle

internal object AuthIntents {

    fun createAuthIntent(
        context: Context,
        config: VeryConfig,
        presentationStyle: VeryPresentationStyle
    ): Intent {
        return Intent(context, AuthActivity::class.java).apply {
            putExtra("config", config)
            putExtra("presentation_style", presentationStyle.name)
            // A context that is not an Activity has no task of its own to start into, so Android
            // requires FLAG_ACTIVITY_NEW_TASK here.
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

}
