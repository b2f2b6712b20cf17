/*
 * Declares a Toast shortcut as a member extension on Context, so it can be called only where a
 * ContextExtention instance is in scope.
 */
package so.dian.common.ext

import android.content.Context
import android.widget.Toast

class ContextExtention {
    fun Context.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, message, duration).show()
    }
}
