package so.dian.powerblue.module.home.activity

import android.view.View

import so.dian.framework.module.ModuleManager

object MapActivityInitViewClosure5 : View.OnClickListener {

    override fun onClick(v: View) {
        val powerModule = ModuleManager.instance.powerModule
        powerModule!!.gotoScanCharge()
    }
}
