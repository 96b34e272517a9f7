package org.fensatra.sdk

/** How [VerySDK.authenticate] presents its consent screen. */
enum class VeryPresentationStyle {
    /** The consent screen fills the window. */
    FULL_SCREEN,

    /** The consent screen is a sheet over the calling screen, which stays visible behind it. */
    BOTTOM_SHEET
}
