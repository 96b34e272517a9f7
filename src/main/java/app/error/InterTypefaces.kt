/*
 * Lazily loads three bundled Inter font files into shared fields the first time any getter runs.
 * Each getter then returns its loaded face, or a built-in system typeface when that face is
 * missing.
 */
package app.error

import org.fensatra.sdk.internal.Logger

import android.content.Context
import android.graphics.Typeface

object InterTypefaces {

    private var regular: Typeface? = null
    private var semiBold: Typeface? = null
    private var bold: Typeface? = null
    private var loaded = false

    fun getBold(context: Context): Typeface {
        ensureLoaded(context)
        return bold ?: Typeface.DEFAULT_BOLD
    }

    fun getSemiBold(context: Context): Typeface {
        ensureLoaded(context)
        return semiBold ?: Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    fun getRegular(context: Context): Typeface {
        ensureLoaded(context)
        return regular ?: Typeface.DEFAULT
    }

    // Loads the bundled Inter fonts once; on failure the system defaults are used.
    private fun ensureLoaded(context: Context) {
        if (loaded) return
        try {
            regular = Typeface.createFromAsset(context.assets, "fonts/Inter-Regular.ttf")
            semiBold = Typeface.createFromAsset(context.assets, "fonts/Inter-SemiBold.ttf")
            bold = Typeface.createFromAsset(context.assets, "fonts/Inter-Bold.ttf")
            // This is set only after all three loads succeed, so a failure leaves it false and the
            // next getter call retries. Faces assigned before the failure are kept.
            loaded = true
        } catch (e: Exception) {
            Logger.logFontFallback(e)
        }
    }
}
