/*
 * Builds the right-hand drawer menu as a RecyclerView of action labels, with one extra entry in
 * debug builds. The inner adapter picks a plain row, an unbound-account row or a bound-account row
 * for each label. That choice depends on wxUserInfo and aliUserInfo. Those two fields are filled
 * by getBindUser and bindAccount from server responses and cleared by logout, and each change
 * calls notifyDataSetChanged so the view types are worked out again. Clicks send the label back to
 * dealClickByString, which hands the action to the host activity cast to WebActivity. The label
 * strings serve as both display text and command keys, so the list, the dispatcher and the adapter
 * must use exactly the same text.
 */
package so.dian.framework.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.javalong.rr.api.RetrofitHelper
import com.zhy.adapter.recyclerview.base.ViewHolder

import java.util.ArrayList
import java.util.HashMap

import so.dian.common.utils.AppUtils
import so.dian.framework.R
import so.dian.framework.activity.WebActivity
import so.dian.framework.api.CommonApi
import so.dian.framework.config.AppConfig
import so.dian.framework.recyclerview.DividerItemDecoration
import so.dian.framework.user.UserInfo
import so.dian.framework.user.UserManager
import so.dian.framework.view.IconTextView

/**
 * 右侧功能区
 */
class OperatorDrawerFragement : DrawerFragment() {
    /**
     * Set only in onCreateView; the other methods dereference it with !!, so they rely on the view
     * having been created first.
     */
    private var rv: RecyclerView? = null
    private var tvVersion: TextView? = null
    /**
     * A null value means the account is not bound; the adapter uses this to choose between the
     * bound and unbound layouts.
     */
    private var wxUserInfo: UserInfo? = null
    private var aliUserInfo: UserInfo? = null

    /**
     * The order of this list is the order of the rows, and each entry is also the command key
     * passed to dealClickByString.
     */
    private var dataList: MutableList<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_right_drawer, null)
        rv = view.findViewById(R.id.rv) as RecyclerView
        tvVersion = view.findViewById(R.id.tv_version) as TextView
        rv!!.layoutManager = LinearLayoutManager(activity)
        rv!!.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider))
        dataList = ArrayList()
        // Debug builds get eight entries, with the environment-settings entry fourth; release
        // builds get seven.
        if (AppConfig.DEBUG) {
            dataList!!.add("扫码")
            dataList!!.add("切换")
            dataList!!.add("网络测试")
            dataList!!.add("环境变量设置")
            dataList!!.add("日志上报")
            dataList!!.add("绑定微信")
            dataList!!.add("绑定支付宝")
            dataList!!.add("退出")
        } else {
            dataList!!.add("扫码")
            dataList!!.add("切换")
            dataList!!.add("网络测试")
            dataList!!.add("日志上报")
            dataList!!.add("绑定微信")
            dataList!!.add("绑定支付宝")
            dataList!!.add("退出")
        }

        rv!!.adapter = CustomAdapter(activity, dataList!!)
        rv!!.setBackgroundResource(android.R.color.white)
        // Bindings are fetched only when a user token exists; otherwise both account fields stay
        // null and both rows show the unbound layout.
        if (UserManager.getInstance().userInfo.hasUserToken()) {
            getBindUser()
        }
        // Produces text shaped like "name(versionName build versionCode)", for example "App(1.2.0
        // build 12)".
        tvVersion!!.text = AppUtils.getAppName(activity) + "(" +
                AppUtils.getVersionName(activity) + " build " +
                AppUtils.getVersionCode(activity) + ")"

        return view
    }

    /**
     * 绑定账号
     *
     * @param type   0,wx;1,ali
     * @param userId 微信unionId或者支付宝userId
     */
    fun bindAccount(type: Int, userId: String) {
        // The request body holds a single key chosen by type; any type other than 0 or 1 sends an
        // empty map.
        val map = HashMap<String, String>()
        if (type == 0) {
            map["wxUnionid"] = userId
        } else if (type == 1) {
            map["alipayUserId"] = userId
        }
        // On success the returned UserInfo fills the slot matching type. The list is then
        // refreshed so that row switches to the bound layout. Errors are swallowed, which leaves
        // the existing state unchanged.
        RetrofitHelper.getInstance().getApi(CommonApi::class.java)
                .bind(map)
                .subscribe({ userInfo ->
                    if (type == 0) {
                        wxUserInfo = userInfo
                    } else if (type == 1) {
                        aliUserInfo = userInfo
                    }
                    rv!!.adapter!!.notifyDataSetChanged()
                }, { throwable -> })
    }

    /**
     * 获取绑定的账号信息
     */
    fun getBindUser() {
        RetrofitHelper.getInstance()
                .getApi(CommonApi::class.java)
                .getBindDetail()
                .subscribe({ userInfos ->
                    if (userInfos != null && userInfos.size != 0) {
                        for (userInfo in userInfos) {
                            // An entry with an empty wxUnionid is treated as the Alipay binding,
                            // any other entry as WeChat. A later entry of the same kind overwrites
                            // an earlier one.
                            if (TextUtils.isEmpty((userInfo as UserInfo).wxUnionid)) {
                                aliUserInfo = userInfo
                            } else {
                                wxUserInfo = userInfo
                            }
                        }
                        rv!!.adapter!!.notifyDataSetChanged()
                    }
                }, { throwable -> })
    }

    /**
     * 登出操作
     */
    fun logout() {
        // Only the local binding state is cleared, with no server call. After the refresh both
        // account rows show the unbound layout.
        wxUserInfo = null
        aliUserInfo = null
        rv!!.adapter!!.notifyDataSetChanged()
    }

    /**
     * 点击item操作
     *
     * @param action 点击的item
     */
    internal fun dealClickByString(action: String) {
        // Dispatch is done by exact label text, so a label matching no branch does nothing.
        if (action == "扫码") {
            (activity as WebActivity).scanCode()
        } else if (action == "切换") {
            (activity as WebActivity).switchRole()
        } else if (action == "网络测试") {
            (activity as WebActivity).testNetwork()
        } else if (action == "日志上报") {
            (activity as WebActivity).uploadLog()
        } else if (action == "绑定微信") {
            // Binding needs a logged-in user; without a token a toast is shown and nothing else
            // happens.
            if (!UserManager.getInstance().userInfo.hasUserToken()) {
                Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show()
                return
            }
            // When an account is already bound, a tap on its row does nothing.
            if (wxUserInfo == null) {
                (activity as WebActivity).loginWechat()
            }
        } else if (action == "绑定支付宝") {
            if (!UserManager.getInstance().userInfo.hasUserToken()) {
                Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show()
                return
            }
            if (aliUserInfo == null) {
                (activity as WebActivity).loginAlipay()
            }
        } else if (action == "环境变量设置") {
            (activity as WebActivity).setEnv()
        } else if (action == "退出") {
            (activity as WebActivity).logout()
        }
    }

    /**
     * RecyclerView adapter
     */
    inner class CustomAdapter(private val mContext: Context, private val dataList: List<String>) : RecyclerView.Adapter<ViewHolder>() {
        /**
         * These are the only values getItemViewType returns; onCreateViewHolder maps each to a
         * layout.
         */
        var NORMAL_ITEM = 0
            private set
        val UNBIND_ITEM = 1
        val BIND_ITEM = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return if (viewType == NORMAL_ITEM) {
                ViewHolder(mContext, LayoutInflater.from(mContext).inflate(R.layout.item_menu, parent, false))
            } else if (viewType == UNBIND_ITEM) {
                ViewHolder(mContext, LayoutInflater.from(mContext).inflate(R.layout.item_unbind_account, parent, false))
            } else if (viewType == BIND_ITEM) {
                ViewHolder(mContext, LayoutInflater.from(mContext).inflate(R.layout.item_bind_account, parent, false))
            } else ViewHolder(mContext, View(mContext))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The type is re-derived from the current binding state, so it matches the layout
            // chosen in onCreateViewHolder for this pass.
            if (NORMAL_ITEM == getItemViewType(position)) {
                val tvTitle = holder.getView<TextView>(R.id.tv_title)
                tvTitle.text = dataList[position]
            } else if (BIND_ITEM == getItemViewType(position)) {
                var info: UserInfo? = null
                if (dataList[position] == "绑定微信") {
                    info = wxUserInfo
                } else if (dataList[position] == "绑定支付宝") {
                    info = aliUserInfo
                }
                // This early return also skips attaching the click listener at the end of the
                // method.
                if (info == null) {
                    return
                }
                val ivUser = holder.getView<ImageView>(R.id.iv_user)
                val tvName = holder.getView<TextView>(R.id.tv_name)
                val tvUserId = holder.getView<TextView>(R.id.tv_userid)
                Glide.with(mContext).load(info.avatar).into(ivUser)
                tvName.text = info.nick
                // The ID is shown with the prefix "userID: ", for example "userID: 42".
                tvUserId.text = "userID: " + info.id

            } else if (UNBIND_ITEM == getItemViewType(position)) {
                val tvType = holder.getView<TextView>(R.id.tv_type)
                val ivType = holder.getView<IconTextView>(R.id.iv_type)
                // Only the two account labels get an icon glyph and tint; the row text is the
                // label itself.
                if (dataList[position] == "绑定微信") {
                    ivType.setText(R.string.ic_wechat_solid)
                    ivType.setTextColor(Color.parseColor("#62B900"))
                } else if (dataList[position] == "绑定支付宝") {
                    ivType.setText(R.string.ic_alipay_solid)
                    ivType.setTextColor(Color.parseColor("#19A0E5"))
                }
                tvType.text = dataList[position]
            }
            // The listener captures this position and reads dataList again when tapped, so the
            // dispatched label is the one stored at that index.
            holder.itemView.setOnClickListener { dealClickByString(dataList[position]) }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun getItemViewType(position: Int): Int {
            // For example, the WeChat label with wxUserInfo null returns UNBIND_ITEM (1), which
            // selects item_unbind_account. Once bindAccount fills wxUserInfo, the same row returns
            // BIND_ITEM (2).
            return if (dataList[position] == "绑定微信") {
                if (wxUserInfo != null) BIND_ITEM else UNBIND_ITEM
            } else if (dataList[position] == "绑定支付宝") {
                if (aliUserInfo != null) BIND_ITEM else UNBIND_ITEM
            } else {
                NORMAL_ITEM
            }
        }
    }
}
