/*
 * Starts the framework from the Application: it keeps the application context, gives it to the
 * shared Router, then initialises CommonModule, WebModule and UserManager, in that order, with the
 * same context.
 */
package so.dian.framework.module

import android.app.Application
import android.content.Context

import kotlin.jvm.JvmStatic

import so.dian.framework.user.UserManager

class Framework {

    var context: Context? = null
        private set


    companion object {
        @JvmStatic
        var instance: Framework? = Framework()
    }

    fun init(app: Application) {
        context = app.applicationContext
        Router.sharedRouter().context = context
        CommonModule.getInstance().init(context!!)
        WebModule.getInstance().init(context!!)
        UserManager.getInstance().init(context!!)
    }
}
