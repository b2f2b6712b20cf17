/*
 * Builds a drawer menu of text labels with an app name and version line below it. A tap on a label
 * calls the matching action on the hosting WebActivity. onCreateView fills the label list and
 * hands it to the inner adapter; the environment entry is added only when AppConfig.DEBUG is set.
 * The adapter binds each row and sends clicks back through dealClickByString, which matches on the
 * label text itself, so the list and that method must agree on the exact strings.
 */
package so.dian.framework.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zhy.adapter.recyclerview.base.ViewHolder
import so.dian.common.utils.AppUtils
import so.dian.framework.R
import so.dian.framework.activity.WebActivity
import so.dian.framework.config.AppConfig
import so.dian.framework.recyclerview.DividerItemDecoration

@Suppress("DEPRECATION")
class AgentDrawerFragement : DrawerFragment() {


    private var rv: RecyclerView? = null
    private var dataList: MutableList<String>? = null
    private var tvVersion: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The parent is null, so layout params declared on the root of fragment_right_drawer are
        // not applied here.
        var view = inflater.inflate(R.layout.fragment_right_drawer, null)
        rv = view.findViewById(R.id.rv) as RecyclerView
        tvVersion = view.findViewById(R.id.tv_version) as TextView

        rv!!.layoutManager = LinearLayoutManager(activity)
        rv!!.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider))
        dataList = ArrayList<String>()
        // These labels are also the keys that dealClickByString compares, so a renamed label must
        // be renamed there too.
        if (AppConfig.DEBUG) {
            dataList!!.add("扫码")
            dataList!!.add("切换")
            dataList!!.add("环境变量设置")
            dataList!!.add("退出")
        } else {
            dataList!!.add("扫码")
            dataList!!.add("切换")
            dataList!!.add("退出")
        }

        rv!!.adapter = CustomAdapter(activity, dataList!!);
        rv!!.setBackgroundResource(android.R.color.white)
        var appName = AppUtils.getAppName(activity)
        var versionName = AppUtils.getVersionName(activity)
        // Text reads appName(versionName build versionCode), for example "App(1.2.0 build 12)".
        tvVersion!!.setText(appName + "(" + versionName + " build " + AppUtils.getVersionCode(activity) + ")")
        return view
    }

    /**
     * Every position gets NORMAL_ITEM from getItemViewType, so the rows in this list are inflated
     * from item_menu.
     */
    inner class CustomAdapter constructor(private val mContext: Context, private val dataList: List<String>) : RecyclerView.Adapter<ViewHolder>() {
        var NORMAL_ITEM = 0
            private set
        val UNBIND_ITEM = 1
        val BIND_ITEM = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            when (viewType) {
                NORMAL_ITEM -> return ViewHolder(mContext, LayoutInflater.from(mContext)
                        .inflate(R.layout.item_menu, parent, false))

                UNBIND_ITEM -> return ViewHolder(mContext, LayoutInflater.from(mContext)
                        .inflate(R.layout.item_unbind_account, parent, false))

                BIND_ITEM -> return ViewHolder(mContext, LayoutInflater.from(mContext)
                        .inflate(R.layout.item_bind_account, parent, false))

                else -> return ViewHolder(mContext, View(mContext))
            }
        }

        /**
         * 设置条目点击事件
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Only rows of NORMAL_ITEM type have their tv_title filled with the label.
            if (NORMAL_ITEM == getItemViewType(position)) {
                var tv = holder?.getView(R.id.tv_title) as TextView
                tv.setText(dataList[position])
            }
            // A new listener is set on each bind, so a recycled row calls the action for the label
            // at its current position.
            holder.itemView.setOnClickListener({
                dealClickByString(dataList.get(position))
            });
        }

        override fun getItemCount(): Int = dataList.size

        override fun getItemViewType(position: Int): Int {
            return NORMAL_ITEM
        }
    }

    /**
     * The action is chosen by the label, not the index, so it still works when the DEBUG-only
     * entry shifts later items. Each branch casts activity to WebActivity, which throws if the
     * fragment sits in any other activity.
     */
    private fun dealClickByString(s: String) {
        if (s.equals("扫码")) {
            var webActivity = activity as WebActivity
            webActivity.scanCode()
        } else if (s.equals("切换")) {
            var webActivity = activity as WebActivity
            webActivity.switchRole()
        } else if (s.equals("环境变量设置")) {
            var webActivity = activity as WebActivity
            webActivity.setEnv()
        } else if (s.equals("退出")) {
            var webActivity = activity as WebActivity
            webActivity.logout()
        }
    }
}
