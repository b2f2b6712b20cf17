/*
 * Converts dp to pixels by multiplying by display density and rounding half up; 2dp at density 1.5
 * gives 3.
 */
package so.dian.common.utils

import android.content.Context

/** dp to px. */
object ConvertUtils {
    @JvmStatic
    fun dip2px(context: Context, dpValue: Float): Int {
        return (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    @JvmStatic
    fun dip2px(context: Context, dpValue: Int): Int {
        return dip2px(context, dpValue.toFloat())
    }
}
