package app.dialog

import android.graphics.drawable.Drawable

/**
 * Both iconResId and iconDrawable are nullable, so a config may hold either icon source, both, or
 * neither.
 */
data class BottomSheetConfig(

    val iconResId: Int?,
    val iconDrawable: Drawable?,

    val title: String,
    val text: String,
    val buttonTitle: String,

    val useOriginalIconColor: Boolean,

    val iconTintColor: Int?

) {

    // Builds a drawable-based config without a resource id and with the tint applied.
    constructor(
        iconDrawable: Drawable?,
        title: String,
        text: String,
        buttonTitle: String,
        iconTintColor: Int?
    ) : this(null, iconDrawable, title, text, buttonTitle, false, iconTintColor)
}
