/*
 * Holds the settings for a bottom sheet: an icon given either as a resource id or as a drawable,
 * the icon's color handling, and the title, body, button and optional support button texts.
 */
package org.fensatra.sdk.internal

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

internal data class BottomSheetConfig(
    val iconResId: Int?,
    val iconDrawable: Drawable?,
    val title: String,
    val text: String,
    val buttonTitle: String,
    val useOriginalIconColor: Boolean,
    val iconTintColor: Int?,
    val supportButtonTitle: String?,
) {
    /**
     * For bitmap icons: iconResId is always null and useOriginalIconColor is always false here, so
     * only iconTintColor describes the icon's color.
     */
    constructor(
        drawable: BitmapDrawable?,
        title: String,
        text: String,
        buttonTitle: String,
        iconTintColor: Int?,
        supportButtonTitle: String?,
    ) : this(
        iconResId = null,
        iconDrawable = drawable,
        title = title,
        text = text,
        buttonTitle = buttonTitle,
        useOriginalIconColor = false,
        iconTintColor = iconTintColor,
        supportButtonTitle = supportButtonTitle,
    )
}
