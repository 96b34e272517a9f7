/*
 * Supplies two fixed colour palettes and picks one, either from an explicit name or from the
 * device's night-mode setting. getThemeByName handles the explicit names and passes every other
 * input, null included, to getSystemTheme, so callers always get a theme.
 */
package org.fensatra.sdk.internal

import android.content.Context
import android.content.res.Configuration

object AuthThemes {

    /**
     * The colours are positional AuthTheme constructor arguments, so moving a value changes which
     * slot it fills.
     */
    val lightTheme = AuthTheme(
        0xFFFFFFFF.toInt(),
        0xFFF6F7F8.toInt(),
        0x33000000,

        0xFF000000.toInt(),
        0x99000000.toInt(),
        0xFFE5E5E5.toInt(),

        0xFFE5E5E5.toInt(),
        0xFF000000.toInt(),
        0xFFFFFFFF.toInt(),
        0xFF000000.toInt(),
        0x33000000,
        0xFF000000.toInt(),
        0x33000000,
        0xFF000000.toInt(),

        0xFFE0E4EA.toInt(),
        0xFFC90508.toInt(),
        0xFF2A2A2A.toInt(),
        0xFFFFB870.toInt()
    )

    /**
     * The argument order must match the AuthTheme constructor, and each position mirrors
     * lightTheme slot by slot.
     */
    val darkTheme = AuthTheme(
        0xFF000000.toInt(),
        0x00000000,
        0x33FFFFFF,

        0xFFFFFFFF.toInt(),
        0x99FFFFFF.toInt(),
        0xFF000000.toInt(),

        0x00000000,
        0xFFFFFFFF.toInt(),
        0xFF000000.toInt(),
        0xFFFFFFFF.toInt(),
        0x33FFFFFF,
        0xFFFFFFFF.toInt(),
        0x1AFFFFFF,
        0xFFFFFFFF.toInt(),

        0xFF3A3F45.toInt(),
        0xFFC90508.toInt(),
        0xFFFFF4D6.toInt(),
        0xFFFFB870.toInt()
    )

    /**
     * Reads the context's current configuration on every call instead of caching a result.
     */
    fun getSystemTheme(context: Context): AuthTheme {
        // Only explicit night mode selects darkTheme. Undefined or no-night modes fall back to the
        // light theme.
        val isDarkMode = (context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        return if (isDarkMode) darkTheme else lightTheme
    }

    /**
     * Matching is exact and case-sensitive. For example, "Dark" or null falls through to the
     * system theme.
     */
    fun getThemeByName(context: Context, themeName: String?): AuthTheme {
        return when (themeName) {
            "light" -> lightTheme
            "dark" -> darkTheme
            else -> getSystemTheme(context)
        }
    }
}
