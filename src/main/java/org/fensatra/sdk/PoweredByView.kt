/*
 * Shows a localized "Powered by" label followed by a logo image in one horizontal row, both drawn
 * in tintColor. Setting tintColor recolors the label text and the logo together. The init block
 * reads the default white, so the property must stay declared before init.
 */
package org.fensatra.sdk

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import org.fensatra.sdk.internal.DisplayUtils
import org.fensatra.sdk.internal.LanguageUtils

class PoweredByView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {
    private val label: AppCompatTextView
    private val logoView: ImageView

    /**
     * SRC_IN on the logo keeps the image's alpha shape and replaces every visible pixel with this
     * color.
     */
    var tintColor: Int = Color.WHITE
        set(value) {
            field = value
            label.setTextColor(value)
            logoView.setColorFilter(value, PorterDuff.Mode.SRC_IN)
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        label = AppCompatTextView(context).apply {
            text = LanguageUtils.getLocalizedString(context, "common_powered_by", "Powered by")
            setTextColor(tintColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            // If loading the typeface throws, null leaves the text view's default typeface.
            typeface = try {
                app.error.InterTypefaces.getRegular(context)
            } catch (e: Exception) {
                null
            }
            setLineSpacing(0f, 1.3f)
        }
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        logoView = ImageView(context).apply {
            try {
                val stream = context.assets.open("powered-by-veryai.png")
                val bitmap = BitmapFactory.decodeStream(stream)
                stream.close()
                setImageBitmap(bitmap)
                setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            } catch (_: Exception) {
                // A missing or unreadable logo asset hides the image with GONE, so it takes no
                // space and the label stands alone.
                visibility = View.GONE
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // The logo is fitted inside a 72 by 20 dp box, 8 dp after the label.
        val logoParams = LayoutParams(
            DisplayUtils.dpToPx(72, context),
            DisplayUtils.dpToPx(20, context)
        ).apply {
            marginStart = DisplayUtils.dpToPx(8, context)
        }
        addView(logoView, logoParams)
    }
}
