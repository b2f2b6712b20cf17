/*
 * Singleton click listener that opens the membership privileges web page in the power module. The
 * query carries the current user token and an env parameter.
 */
package so.dian.powerblue.module.user.activity

import android.view.View

import so.dian.framework.module.ModuleManager
import so.dian.framework.user.UserManager
import so.dian.powerblue.constant.PowerConstant

internal object MembershipPrivilegesClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        ModuleManager
                .getInstance()
                .powerModule!!
                .openUrl(PowerConstant.WEB_BASE_URL + "user/membershipPriviledges?minToken=" + UserManager.getInstance().userInfo.userToken + "&env='powerblue'")
    }
}
