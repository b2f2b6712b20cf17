/*
 * Builds its image and grey text views in code and stacks them centred in a vertical layout.
 * setText changes the message. setImage sets the picture and makes it visible.
 */
package so.dian.framework.recyclerview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** A list's empty state: an optional image above a centred line of text. */
class DefaultEmptyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val imageView = ImageView(context)
    private val textView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // GONE rather than INVISIBLE, so a text-only view reserves no room for the image.
        imageView.visibility = GONE
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Color.parseColor("#999999"))
        addView(imageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setImage(resId: Int) {
        // Once shown, nothing in this view hides the image again.
        imageView.setImageResource(resId)
        imageView.visibility = VISIBLE
    }
}
