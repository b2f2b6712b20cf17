/*
 * Hides or shows the soft keyboard for an Activity through InputMethodManager.
 */
package so.dian.powerblue.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * 软键盘的显示与隐藏
 */
object ImeUtils {

    @JvmStatic
    fun hideIme(activity: Activity) {
        // Hiding needs only a window token, so the decor view serves when nothing has focus.
        val view = activity.currentFocus ?: activity.window.decorView
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showIme(activity: Activity) {
        // Showing needs a focused view to take the input, so with no focus the call does nothing.
        val view: View = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
