/*
 * Sets every instance's typeface to an icon font loaded once from the app's assets and cached in
 * the companion object.
 */
package so.dian.framework.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

/** A TextView that shows icon-font glyphs (R.string.icon_* / ic_*) in the icon font from assets/iconfont.ttf. */
open class IconTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : TextView(context, attrs, defStyleAttr) {

    companion object {
        const val FONT_PATH = "iconfont.ttf"

        private var iconFont: Typeface? = null

        @JvmStatic
        fun getIconFont(context: Context): Typeface? {
            // A failed load leaves the cache null, so the next call tries again, and meanwhile the
            // view keeps its default typeface.
            if (iconFont == null) {
                try {
                    iconFont = Typeface.createFromAsset(context.applicationContext.assets, FONT_PATH)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return iconFont
        }
    }

    init {
        val font = getIconFont(context)
        if (font != null) {
            typeface = font
        }
    }
}
