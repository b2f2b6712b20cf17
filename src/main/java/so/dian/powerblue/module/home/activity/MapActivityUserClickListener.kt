/*
 * Singleton click listener: a click on any view opens the user info screen through the power
 * module.
 */
package so.dian.powerblue.module.home.activity

import android.view.View

import so.dian.framework.module.ModuleManager

object MapActivityUserClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        val powerModule = ModuleManager.instance.powerModule
        powerModule!!.gotoUserInfo()
    }
}
