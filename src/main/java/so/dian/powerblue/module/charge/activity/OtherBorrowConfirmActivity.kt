/*
 * Shown when the scanned power bank is still rented by another user: it shows that user's avatar
 * and nickname from the deviceInfo extra (DeviceInfo.currentUserInfo). Confirming goes on to the
 * lease screen for the device, with the deposit step when the device state asks for one;
 * cancelling closes the screen.
 */
package so.dian.powerblue.module.charge.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.vo.DeviceInfo

class OtherBorrowConfirmActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_borrow_confirm)
        setToolbar(R.id.toolbar)
        mToolbar?.setTitle("确认使用")

        val deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo?
        val userInfo = deviceInfo?.currentUserInfo
        findViewById<TextView>(R.id.tvNick).text = userInfo?.nick ?: ""
        if (!userInfo?.avatarUrl.isNullOrEmpty()) {
            Glide.with(this).load(userInfo?.avatarUrl).apply(RequestOptions.circleCropTransform())
                    .into(findViewById<ImageView>(R.id.ivAvatar))
        }

        findViewById<View>(R.id.tvConfirm).setOnClickListener {
            if (deviceInfo != null) {
                ModuleManager.getInstance().payModule?.gotoLease(deviceInfo,
                        deviceInfo.action == DeviceInfo.BOX_ORDER_NEED_CHARGE_DEPOSIT)
            }
            finish()
        }
        findViewById<View>(R.id.tvCancel).setOnClickListener { finish() }
    }

    companion object {

        val ROUTE_PATH = "other_borrow_confirm"
    }
}
