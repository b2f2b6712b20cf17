/*
 * Inflates an agreement checkbox next to an info icon. checked reads the checkbox state on each
 * access, and tapping the icon asks the power module from ModuleManager to open the user
 * agreement.
 */
package so.dian.powerblue.module.pay.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.FrameLayout

import so.dian.framework.module.ModuleManager
import so.dian.framework.view.IconTextView
import so.dian.powerblue.R

class UserAgreementCheckView : FrameLayout {

    /**
     * Looked up by id on every read instead of being cached, so it always reflects the box's
     * current state.
     */
    val checked: Boolean
        get() = findViewById<CheckBox>(R.id.checkbox).isChecked

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_check_pay_protocol, this, true)
        findViewById<IconTextView>(R.id.iconInfo).setOnClickListener {
            // getPowerModule()!! throws if no power module is registered when the icon is tapped.
            ModuleManager.getInstance().getPowerModule()!!.gotoUserAgreement()
        }
    }
}
