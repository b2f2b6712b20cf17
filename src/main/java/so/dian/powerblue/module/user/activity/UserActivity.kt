/*
 * Shows the signed-in user's profile screen: name, ID, avatar, bound phone, membership logo,
 * growth-level images and a three-column grid of service entries. On creation it gets a
 * UserViewModel, wires the views and subscribes to the view model's LiveData. It then registers a
 * local broadcast receiver and either draws the profile or offers a login dialog. Profile data is
 * always read from the shared UserManager singleton, so any path that changes that data ends by
 * calling renderUserInfo again. A progress dialog shown when login or binding starts is hidden by
 * whichever observer or broadcast delivers the outcome.
 */
package so.dian.powerblue.module.user.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter

import kotlinx.android.synthetic.main.activity_user.*

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.alibaba.AliConstant
import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.dialog.BaseDialog
import so.dian.framework.ext.maskPhoneNumber
import so.dian.framework.module.ModuleManager
import so.dian.framework.user.UserContant
import so.dian.framework.user.UserManager
import so.dian.framework.wechat.WxConstants
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.module.user.BindPhoneDialog
import so.dian.powerblue.module.user.USER_LEVEL_INFO
import so.dian.powerblue.module.user.adapter.UserItemAdapter
import so.dian.powerblue.module.user.viewmodel.UserViewModel

class UserActivity : ToolbarActivity() {

    companion object {
        const val ROUTE_PATH = "user"
    }

    /**
     * WeChat auth loads the WeChat user, whose loaded info signs in; Alipay auth signs in; the
     * finished user info closes the progress dialog and redraws the profile from UserManager; a
     * logout resets the profile to placeholders and offers the login dialog again.
     */
    var mReceiver: BroadcastReceiver = UserLoginReceiver(this)
    /**
     * Created in onCreate before any observer, receiver or button can fire, since all of them call
     * it.
     */
    lateinit var dlgUtils: ProgressDlgUtils
    lateinit var viewModel: UserViewModel
    lateinit var mBroadcastManager: LocalBroadcastManager
    /**
     * Assigned only when the bind button is tapped. The bind result observer dismisses it once it
     * has been opened.
     */
    lateinit var bindPhoneDialog: BindPhoneDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        setToolbar(R.id.toolbar)

        // ViewModelProviders keeps the same UserViewModel for this activity across configuration
        // changes, so pending results reach the newly registered observers.
        viewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)
        dlgUtils = ProgressDlgUtils(this)
        mBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Views and observers are set up before checkLogin, which may draw the profile at once or
        // start a login whose result arrives through those observers.
        initView()
        observeData()
        checkLogin()
    }

    private fun checkLogin() {
        mBroadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction(UserContant.ACTION_USER_LOGOUT)
        intentFilter.addAction(UserContant.ACTION_FINISH_GET_USER_INFO)
        intentFilter.addAction(WxConstants.ACTION_AUTH_FROM_WX)
        intentFilter.addAction(AliConstant.ACTION_AUTH_FROM_ALI)
        intentFilter.addAction(WxConstants.ACTION_USER_INFO_LOADED)
        // Registering before the login dialog appears lets the completion broadcasts sent after
        // authorisation reach this screen.
        mBroadcastManager.registerReceiver(mReceiver, intentFilter)

        // 未登录跳转到登录界面
        if (!UserManager.getInstance().userInfo.hasUserToken()) {
            // The dialog cannot be dismissed by tapping outside it, so the user must pick WeChat
            // or Alipay. Each button shows a progress dialog, starts its login flow and closes the
            // dialog. The Alipay progress dialog is hidden when the login URL arrives, and the
            // WeChat one when the user-info broadcast arrives.
            BaseDialog.Builder()
                    .layoutId(R.layout.dialog_login)
                    .setCanceledOnTouchOutside(false)
                    .initView { v, dialog ->
                        v.findViewById<LinearLayout>(R.id.wxLogin).setOnClickListener {
                            dlgUtils.showProgressDialog("正在请求授权")
                            WxManager.getInstance().login()
                            dialog.dismiss()
                        }
                        v.findViewById<LinearLayout>(R.id.aliLogin).setOnClickListener {
                            dlgUtils.showProgressDialog("正在请求授权")
                            viewModel.getAliLoginUrl()
                            dialog.dismiss()
                        }
                    }

                    .build()
                    .show(supportFragmentManager, "dialog_login")

        } else {
            // With a token already held, the profile is drawn straight from the cached UserManager
            // data.
            renderUserInfo()
        }
    }

    private fun initView() {
        // Three columns, so the six handled entries below fill two rows.
        rvService.layoutManager = GridLayoutManager(this, 3)
        val adapter = UserItemAdapter(this)
        rvService.adapter = adapter
        adapter.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
                // Dispatch relies on the adapter's item order. Positions 0 to 2 open pay-module
                // screens (orders, wallet, coupons) and 3 to 5 open power-module screens
                // (messages, help, about). Any other position is ignored, and a null module leaves
                // the tap with no effect.
                when (position) {
                    0 -> {
                        ModuleManager.getInstance().payModule?.gotoOrderList()
                    }
                    1 -> {
                        ModuleManager.getInstance().payModule?.gotoWallet()
                    }
                    2 -> {
                        ModuleManager.getInstance().payModule?.gotoCouponList()
                    }
                    3 -> {
                        ModuleManager.getInstance().powerModule?.gotoMessageList()
                    }
                    4 -> {
                        ModuleManager.getInstance().powerModule?.gotoHelp()
                    }
                    5 -> {
                        ModuleManager.getInstance().powerModule?.gotoAboutUs()
                    }
                }
            }

            override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
                return false
            }
        })

        tvLogout.setOnClickListener {
            // User data is cleared before the logout broadcast is sent, so every receiver,
            // including this activity's own, already sees an empty user. This screen then resets
            // its views in clearUserInfo.
            UserManager.getInstance().clearUserInfo()
            val intent = Intent(UserContant.ACTION_USER_LOGOUT)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }

        // A new dialog is built on every tap and stored so the bind result observer can close
        // it.
        tvBindId.setOnClickListener(BindPhoneClickListener(this))
        rlLook.setOnClickListener(MembershipPrivilegesClickListener)
    }

    private fun observeData() {
        // Each observer first hides the progress dialog, because each of these results ends a
        // request that may have shown one. A null URL only closes the dialog.
        viewModel.alipayLoginUrlLiveData.observe(this, Observer {
            dlgUtils.hideProgressDialog()
            if (it != null) {
                AliPayUtil(activity).authV2(activity, it)
            }
        })

        viewModel.bindResultLiveData.observe(this, Observer {
            dlgUtils.hideProgressDialog()
            // An empty or null value means failure. Otherwise the value is the bound mobile
            // number, written into UserManager so renderUserInfo shows it masked and hides the
            // bind controls.
            if (!TextUtils.isEmpty(it)) {
                toast("绑定成功")
                UserManager.getInstance().userInfo.mobile = it
                // A result kept over a recreation reaches a screen whose dialog was never opened.
                if (::bindPhoneDialog.isInitialized) bindPhoneDialog.dismiss()
                renderUserInfo()
            } else {
                toast("绑定失败")
            }
        })

        viewModel.sendSmsResultLiveData.observe(this, Observer {
            dlgUtils.hideProgressDialog()
            if (it != null) {
                toast(it)
            }
        })
        viewModel.errorLiveData.observe(this, Observer {
            dlgUtils.hideProgressDialog()
            if (it != null) {
                toast(it)
            }
        })
    }

    /**
     * Reads everything from UserManager's current userInfo rather than from the view model, so any
     * path that has just updated that object can call it.
     */
    internal fun renderUserInfo() {
        tvUserName.text = UserManager.getInstance().userInfo.nick
        tvId.text = "ID：${UserManager.getInstance().userInfo.id}"

        Glide.with(this)
                .load(UserManager.getInstance().userInfo.avatar)
                .apply(RequestOptions.circleCropTransform())
                .into(ivAvatar)

        // With no mobile number, the bind prompt and icon are shown and the phone text is hidden.
        // Otherwise the reverse happens, and the number is shown through maskPhoneNumber.
        if (TextUtils.isEmpty(UserManager.getInstance().userInfo.mobile)) {
            tvBindId.visibility = View.VISIBLE
            icBind.visibility = View.VISIBLE
            tvPhone.visibility = View.GONE
        } else {
            tvBindId.visibility = View.GONE
            icBind.visibility = View.GONE
            tvPhone.visibility = View.VISIBLE
            tvPhone.text = maskPhoneNumber(UserManager.getInstance().userInfo.getMobile())

        }

        val userInfo = UserManager.getInstance().userInfo
        if (userInfo.isMember) {
            // memberType 1, 2 or 3 picks a logo. Any other value yields 0, which is passed on as
            // the resource id.
            val memberRes = when (userInfo.memberType) {
                1 -> R.mipmap.logo_member_business
                2 -> R.mipmap.logo_member
                3 -> R.mipmap.logo_member_week
                else -> 0
            }
            ivVipMonthLogo.setImageResource(memberRes)
            ivVipMonthLogo.visibility = View.VISIBLE
        } else {
            ivVipMonthLogo.visibility = View.GONE
        }

        // growGrade counts from 1, so grade 3 reads USER_LEVEL_INFO[2]. A grade of 0 or below, or
        // one past the table (grade 7 with six entries, since 6 > 6 is false), falls back to entry
        // 0. USER_LEVEL_INFO must therefore hold at least one entry.
        val grade = UserManager.getInstance().userInfo.growGrade
        if (grade > 0 && USER_LEVEL_INFO.size > grade - 1) {
            Glide.with(this)
                    .load(USER_LEVEL_INFO[grade - 1]["BADGE"])
                    .into(ivVipLogo)
            Glide.with(this)
                    .load(USER_LEVEL_INFO[grade - 1]["BIG_ICON"])
                    .into(ivVipLevel)
            Glide.with(this)
                    .load(USER_LEVEL_INFO[grade - 1]["BACKGROUND"])
                    .into(ivTopBg)
        } else {
            Glide.with(this)
                    .load(USER_LEVEL_INFO[0]["BADGE"])
                    .into(ivVipLogo)
            Glide.with(this)
                    .load(USER_LEVEL_INFO[0]["BIG_ICON"])
                    .into(ivVipLevel)
            Glide.with(this)
                    .load(USER_LEVEL_INFO[0]["BACKGROUND"])
                    .into(ivTopBg)
        }
    }

    /**
     * Resets only the name, ID and avatar to placeholders. The phone, membership and level views
     * keep what was last drawn.
     */
    internal fun clearUserInfo() {
        tvUserName.text = ""
        tvId.text = "ID：0000000"

        Glide.with(this)
                .load(R.mipmap.ic_default_avatar)
                .apply(RequestOptions.circleCropTransform())
                .into(ivAvatar)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in checkLogin, so the receiver no longer calls into this
        // destroyed activity's views.
        mBroadcastManager.unregisterReceiver(mReceiver)
    }
}
