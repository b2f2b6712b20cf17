/*
 * Sets or clears the light-status-bar flag on the activity's decor view, which gives dark or light
 * icons, and keeps the other system UI flags. Returns false and changes nothing below Android M.
 */
package so.dian.common.utils

import android.app.Activity
import android.os.Build
import android.view.View

/** Dark (light mode) or light status bar icons. */
object StausBarUtils {
    @JvmStatic
    fun StatusBarLightMode(activity: Activity, dark: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }
        val decorView = activity.window.decorView
        var flags = decorView.systemUiVisibility
        flags = if (dark) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        decorView.systemUiVisibility = flags
        return true
    }
}
