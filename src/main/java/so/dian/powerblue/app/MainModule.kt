/*
 * Main module: it registers itself with ModuleManager on init() and opens web pages, the map home
 * screen and the phone dialer for other modules. init() must run before makeCall().
 */
package so.dian.powerblue.app

import android.content.Context
import android.content.Intent
import android.net.Uri

import so.dian.framework.module.IMainModule
import so.dian.framework.module.ModuleManager
import so.dian.framework.module.Router
import so.dian.framework.module.WebModule
import so.dian.powerblue.module.home.activity.MapActivity

/**
 * 主模块：打开H5页面、回到首页（地图）、拨打电话
 */
class MainModule private constructor() : IMainModule {

    override var context: Context? = null

    override fun init(appContext: Context) {
        this.context = appContext
        // Registration is how ModuleManager learns of this module; init() passes this instance in.
        ModuleManager.getInstance().register(this)
    }

    /**
     * Maps no routes; the home route it opens is not mapped here.
     */
    override fun addRouter() {
    }

    override fun openWeb(url: String) = WebModule.getInstance().openWeb(url)

    override fun gotoHome() {
        Router.sharedRouter().open(MapActivity.ROUTE_PATH)
    }

    override fun makeCall(phoneNum: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNum"))
        // NEW_TASK lets the dial screen start from the application context, which is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Throws NullPointerException if init() has not run.
        context!!.startActivity(intent)
    }

    companion object {
        private var sInstance: MainModule? = null

        fun getInstance(): MainModule {
            if (null == sInstance) {
                sInstance = MainModule()
            }
            return sInstance!!
        }
    }
}
