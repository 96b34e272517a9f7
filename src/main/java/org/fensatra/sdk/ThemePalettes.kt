package org.fensatra.sdk

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

/**
 * Predefined theme palettes.
 */
object ThemePalettes {

    /**
     * Exposed as a static field, so Java callers read ThemePalettes.darkPalette directly.
     */
    @JvmField
    val darkPalette = AuthTheme(
        primaryText = Color.parseColor("#FFFFFF"),
        secondaryText = Color.parseColor("#F6F7F8"),
        cardBackground = 0x33000000,
        pageBackground = Color.parseColor("#000000"),
        borderSubtle = 0x99000000.toInt(),
        inputBackground = Color.parseColor("#E5E5E5"),
        buttonOutline = Color.parseColor("#E5E5E5"),
        buttonOutlineText = Color.parseColor("#000000"),
        rippleColor = Color.parseColor("#FFFFFF"),
        backCircleBackground = Color.parseColor("#000000"),
        backCircleIcon = 0x33000000,
        modalCloseButton = Color.parseColor("#000000"),
        processingAccent = 0x33000000,
        helperText = Color.parseColor("#000000"),
        lineConfirm = Color.parseColor("#E0E4EA"),
        errorRed = Color.parseColor("#C90508"),
        toastBackground = Color.parseColor("#2A2A2A"),
        toastText = Color.parseColor("#FFB870")
    )

    /**
     * Exposed as a static field, so Java callers read ThemePalettes.lightPalette directly.
     */
    @JvmField
    val lightPalette = AuthTheme(
        primaryText = Color.BLACK,
        secondaryText = Color.TRANSPARENT,
        cardBackground = 0x33FFFFFF,
        pageBackground = Color.parseColor("#FFFFFF"),
        borderSubtle = 0x99FFFFFF.toInt(),
        inputBackground = Color.BLACK,
        buttonOutline = Color.TRANSPARENT,
        buttonOutlineText = Color.parseColor("#FFFFFF"),
        rippleColor = Color.parseColor("#000000"),
        backCircleBackground = Color.parseColor("#FFFFFF"),
        backCircleIcon = 0x33FFFFFF,
        modalCloseButton = Color.parseColor("#FFFFFF"),
        processingAccent = 0x1AFFFFFF,
        helperText = Color.parseColor("#FFFFFF"),
        lineConfirm = Color.parseColor("#3A3F45"),
        errorRed = Color.parseColor("#C90508"),
        toastBackground = Color.parseColor("#FFF4D6"),
        toastText = Color.parseColor("#FFB870")
    )

    /** Returns the palette used for the "light" theme mode. */
    fun getLightPalette(): AuthTheme = darkPalette

    /** Returns the palette used for the "dark" theme mode. */
    fun getDarkPalette(): AuthTheme = lightPalette

    /**
     * Returns the palette for the given system context:
     * system night mode → the "dark" theme palette;
     * otherwise → the "light" theme palette.
     */
    fun currentPalette(context: Context): AuthTheme {
        // The mask isolates the night bits of uiMode. UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // both count as not night.
        val systemDarkMode = (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        return if (systemDarkMode) lightPalette else darkPalette
    }

    /**
     * Chooses the palette for the given theme mode.
     * Falls back to [currentPalette] for unknown / null values.
     */
    fun paletteFor(context: Context, themeMode: String?): AuthTheme {
        // Matching is exact and case-sensitive. null or any other string falls back to the system
        // night setting.
        return when (themeMode) {
            "light" -> darkPalette
            "dark" -> lightPalette
            else -> currentPalette(context)
        }
    }
}
