/*
 * One shared click listener object: every click calls AppManager's finishActivityUtil with the
 * name MapActivity, whatever view was clicked.
 */
package so.dian.powerblue.module.charge.activity

import android.view.View

import so.dian.framework.AppManager

object ChargeTimeDesktopClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        AppManager.getInstance().finishActivityUtil("MapActivity")
    }

}
