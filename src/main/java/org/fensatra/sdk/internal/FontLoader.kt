/*
 * Builds two typefaces from app assets on the first call to either getter and keeps them for the
 * life of the object. When loading fails, the getters fall back to system defaults.
 */
package org.fensatra.sdk.internal

import android.content.Context
import android.graphics.Typeface

/** Loads and caches the bundled Inter TTF typefaces from the assets/fonts folder. */
object FontLoader {
    private var regularTypeface: Typeface? = null
    private var semiBoldTypeface: Typeface? = null
    /**
     * This is set before loading is tried, so a failed load is never retried and later calls get
     * the fallback.
     */
    private var fontsLoaded = false

    fun getRegularTypeface(context: Context): Typeface {
        if (!fontsLoaded) { fontsLoaded = true; try { regularTypeface = Typeface.createFromAsset(context.assets, "fonts/Inter-Regular.ttf"); semiBoldTypeface = Typeface.createFromAsset(context.assets, "fonts/Inter-SemiBold.ttf") } catch (e: Exception) { Logger.log(e) } }
        return regularTypeface ?: Typeface.DEFAULT
    }

    fun getSemiBoldTypeface(context: Context): Typeface {
        if (!fontsLoaded) { fontsLoaded = true; try { regularTypeface = Typeface.createFromAsset(context.assets, "fonts/Inter-Regular.ttf"); semiBoldTypeface = Typeface.createFromAsset(context.assets, "fonts/Inter-SemiBold.ttf") } catch (e: Exception) { Logger.log(e) } }
        // If only the semibold asset failed, this falls back to a synthesized bold default while
        // the regular face stays loaded.
        return semiBoldTypeface ?: Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
}
