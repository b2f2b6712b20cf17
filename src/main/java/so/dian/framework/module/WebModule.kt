/*
 * Singleton web module. init stores the app context and registers the module with ModuleManager.
 * openWeb opens the URL through the shared Router.
 */
package so.dian.framework.module

import android.content.Context
import android.os.Bundle

import kotlin.jvm.JvmStatic

/** Opens a web page in the app's web screen (route "web", extra "url"). */
class WebModule private constructor(): IWebModule {

    companion object {
        private val instance = WebModule()

        @JvmStatic
        fun getInstance(): WebModule {
            return instance
        }
    }

    override var context: Context? = null

    override fun init(appContext: Context) {
        this.context = appContext
        ModuleManager.getInstance().register(this)
    }

    override fun openWeb(url: String) {
        val bundle = Bundle()
        bundle.putString("url", url)
        // Starts from the Router's own context, not the one stored by init, so Router.context must
        // already be set.
        Router.sharedRouter().open("web", bundle)
    }

    /**
     * Maps nothing, so "web" has to be in the Router's table already or open throws
     * ActivityNotFoundException.
     */
    override fun addRouter() {
    }
}
