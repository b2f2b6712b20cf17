/*
 * Lets the user pick one of four environment types, shown as check boxes that act as a single
 * choice, plus a custom address field that is enabled only for type 4. onCreate copies
 * AppConfig.ENV_TYPE and ENV_CUSTOM_IP into the views. Pressing tvOk reads the boxes back, writes
 * the type and address to both PrefManager and AppConfig, and finishes with RESULT_OK.
 */
package so.dian.framework.activity

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import kotlin.jvm.JvmField

import so.dian.framework.R
import so.dian.framework.config.AppConfig
import so.dian.framework.constant.SP
import so.dian.framework.storage.PrefManager

class EnvSettingActivity : BaseActivity(), View.OnClickListener {

    companion object{
        @JvmField
        var ROUTE_PATH = "set_env"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_set_env)

        // Listeners are attached before any box is checked, so checking cbCustom below also fires
        // its change listener.
        initView()

        // Types 1 to 4 map to cbXs, cbCs, cbYf and cbCustom. Any other value leaves every box
        // unchecked, and onClick then saves it as type 1.
        if (AppConfig.ENV_TYPE == 1) {
            findViewById<CheckBox>(R.id.cbXs)!!.isChecked = true
        } else if (AppConfig.ENV_TYPE == 2) {
            findViewById<CheckBox>(R.id.cbCs)!!.isChecked = true
        } else if (AppConfig.ENV_TYPE == 3) {
            findViewById<CheckBox>(R.id.cbYf)!!.isChecked = true
        } else if (AppConfig.ENV_TYPE == 4) {
            findViewById<CheckBox>(R.id.cbCustom)!!.isChecked = true
            findViewById<EditText>(R.id.etCustom)!!.isEnabled = true
        }

        // The saved address fills the field whatever the type. Whether the field is enabled comes
        // only from the type branch above or the layout.
        if (!TextUtils.isEmpty(AppConfig.ENV_CUSTOM_IP)) {
            findViewById<EditText>(R.id.etCustom)!!.setText(AppConfig.ENV_CUSTOM_IP)
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.tvOk) {
            // Falls back to type 1 when no box is checked
            val type = if (findViewById<CheckBox>(R.id.cbXs)!!.isChecked) {
                1
            } else if (findViewById<CheckBox>(R.id.cbCs)!!.isChecked) {
                2
            } else if (findViewById<CheckBox>(R.id.cbYf)!!.isChecked) {
                3
            } else if (findViewById<CheckBox>(R.id.cbCustom)!!.isChecked) {
                4
            } else {
                1
            }

            val pre = PrefManager(this)
            pre.setInt(SP.ENV_TYPE, type)

            // For type 4, an empty field keeps the previous stored and in-memory address. Every
            // other type clears the address from both.
            if (type == 4) {
                val ip = findViewById<EditText>(R.id.etCustom)!!.text.toString()
                if (!TextUtils.isEmpty(ip)) {
                    if (ip.startsWith("http")) {
                        AppConfig.ENV_CUSTOM_IP = ip
                        pre.setString(SP.ENV_CUSTOM_IP, ip)
                    } else {
                        AppConfig.ENV_CUSTOM_IP = "http://$ip"
                        pre.setString(SP.ENV_CUSTOM_IP, "http://$ip")
                    }
                }
            } else {
                AppConfig.ENV_CUSTOM_IP = null
                pre.remove(SP.ENV_CUSTOM_IP)
            }
            // AppConfig's type changes only after the preferences are written. RESULT_OK tells the
            // launching screen the choice was confirmed.
            AppConfig.ENV_TYPE = type
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvOk)!!.setOnClickListener(this)

        // Makes the check boxes act as radio buttons. A click forces the tapped box checked, even
        // if the tap just unchecked it, and clears the other three, so exactly one box stays
        // checked after any click.
        val listener = View.OnClickListener { view ->
            if (view == findViewById<CheckBox>(R.id.cbCs)) {
                findViewById<CheckBox>(R.id.cbCs)!!.isChecked = true
                findViewById<CheckBox>(R.id.cbXs)!!.isChecked = false
                findViewById<CheckBox>(R.id.cbYf)!!.isChecked = false
                findViewById<CheckBox>(R.id.cbCustom)!!.isChecked = false
            } else if (view == findViewById<CheckBox>(R.id.cbXs)) {
                findViewById<CheckBox>(R.id.cbXs)!!.isChecked = true
                findViewById<CheckBox>(R.id.cbCs)!!.isChecked = false
                findViewById<CheckBox>(R.id.cbYf)!!.isChecked = false
                findViewById<CheckBox>(R.id.cbCustom)!!.isChecked = false
            } else if (view == findViewById<CheckBox>(R.id.cbYf)) {
                findViewById<CheckBox>(R.id.cbYf)!!.isChecked = true
                findViewById<CheckBox>(R.id.cbCs)!!.isChecked = false
                findViewById<CheckBox>(R.id.cbXs)!!.isChecked = false
                findViewById<CheckBox>(R.id.cbCustom)!!.isChecked = false
            } else if (view == findViewById<CheckBox>(R.id.cbCustom)) {
                findViewById<CheckBox>(R.id.cbYf)!!.isChecked = false
                findViewById<CheckBox>(R.id.cbCs)!!.isChecked = false
                findViewById<CheckBox>(R.id.cbXs)!!.isChecked = false
                findViewById<CheckBox>(R.id.cbCustom)!!.isChecked = true
            }
        }

        findViewById<CheckBox>(R.id.cbXs)!!.setOnClickListener(listener)
        findViewById<CheckBox>(R.id.cbCs)!!.setOnClickListener(listener)
        findViewById<CheckBox>(R.id.cbYf)!!.setOnClickListener(listener)
        findViewById<CheckBox>(R.id.cbCustom)!!.setOnClickListener(listener)

        // Kept apart from the click listener so etCustom follows cbCustom however its state
        // changes, including the unchecks done by the click listener above.
        findViewById<CheckBox>(R.id.cbCustom)!!.setOnCheckedChangeListener{ _, checked ->
            findViewById<EditText>(R.id.etCustom)!!.isEnabled = checked
        }
    }

}
