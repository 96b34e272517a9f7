/*
 * Builds a horizontal row with a localized "Powered by" label followed by a logo loaded from the
 * app's assets. Both children share one tint: it is the label's text color and the logo's SRC_IN
 * color filter, so setting tintColor recolors the whole row at once.
 */
package org.fensatra.sdk.internal

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView

internal class PoweredByView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val textView: AppCompatTextView
    private val logoView: ImageView

    /**
     * The initializer does not run the setter, so init applies the white default to both children
     * itself.
     */
    var tintColor: Int = Color.WHITE
        set(value) {
            field = value
            textView.setTextColor(value)
            logoView.setColorFilter(value, PorterDuff.Mode.SRC_IN)
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        textView = AppCompatTextView(context).apply {
            text = LanguageUtils.getLocalizedString(context, "very_common_powered_by", "Powered by")
            setTextColor(tintColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            // A null typeface leaves the text view on its default font.
            typeface = try {
                TypefaceProvider.load(context)
            } catch (_: Exception) {
                // Fall back to the default typeface
                null
            }
            setLineSpacing(0f, 1.3f)
        }
        addView(textView, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ))

        // If opening or decoding the asset throws, the logo is hidden with GONE and the row shows
        // only the label.
        logoView = ImageView(context).apply {
            try {
                setImageBitmap(
                    context.assets.open("powered-by-veryai.png").use { BitmapFactory.decodeStream(it) }
                )
                setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            } catch (_: Exception) {
                visibility = GONE
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // FIT_CENTER keeps the logo's aspect ratio inside its fixed-size box.
        addView(logoView, LayoutParams(
            dp(72, context),
            dp(20, context)
        ).apply {
            marginStart = dp(8, context)
        })
    }

}
