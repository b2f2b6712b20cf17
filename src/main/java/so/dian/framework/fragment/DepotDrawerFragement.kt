/*
 * Builds a drawer menu as a vertical list of text labels whose contents depend on AppConfig.DEBUG,
 * and shows the app name, version name and version code beneath it. onCreateView fills dataList
 * and hands it to CustomAdapter. Tapping a row passes its label to dealClickByString, which
 * matches the exact string and calls a method on the hosting activity, cast to WebActivity. The
 * labels added here and the cases in dealClickByString must stay identical, since a label with no
 * matching case does nothing when tapped.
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

class DepotDrawerFragement : DrawerFragment() {
    private var rv: RecyclerView? = null
    private var tvVersion: TextView? = null

    private var dataList: MutableList<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(R.layout.fragment_right_drawer, null)
        rv = result.findViewById(R.id.rv) as RecyclerView
        tvVersion = result.findViewById(R.id.tv_version) as TextView
        rv!!.layoutManager = LinearLayoutManager(activity)
        rv!!.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider))
        dataList = arrayListOf()
        // Debug builds get a fourth entry, the one dispatched to setEnv, placed before the exit
        // label. Release builds get only the three labels that both branches share.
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


        rv!!.adapter = CustomAdapter(activity, dataList!!)
        rv!!.setBackgroundResource(android.R.color.white)

        // With an app name Foo, version name 1.2 and version code 12, the text reads "Foo(1.2
        // build 12)".
        tvVersion!!.text = "${AppUtils.getAppName(activity)}(${AppUtils.getVersionName(activity)} build ${AppUtils.getVersionCode(activity)})"

        return result
    }

    /**
     * getItemViewType returns NORMAL_ITEM for every position, so each row inflates item_menu and
     * gets its title set in onBindViewHolder.
     */
    inner class CustomAdapter(private val mContext: Context, internal val dataList: List<String>) : RecyclerView.Adapter<ViewHolder>() {
        val NORMAL_ITEM = 0
        val UNBIND_ITEM = 1
        val BIND_ITEM = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            if (viewType == NORMAL_ITEM) {
                val view = LayoutInflater.from(mContext).inflate(R.layout.item_menu, parent, false)
                return ViewHolder(mContext, view)
            } else if (viewType == UNBIND_ITEM) {
                val view = LayoutInflater.from(mContext).inflate(R.layout.item_unbind_account, parent, false)
                return ViewHolder(mContext, view)
            } else if (viewType == BIND_ITEM) {
                val view = LayoutInflater.from(mContext).inflate(R.layout.item_bind_account, parent, false)
                return ViewHolder(mContext, view)
            }

            // Any view type outside the three constants gets a bare, empty View.
            return ViewHolder(mContext, View(mContext))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (NORMAL_ITEM == getItemViewType(position)) {
                val tvTitle = holder.getView<TextView>(R.id.tv_title)
                tvTitle.text = dataList[position]
            }

            // The listener looks up the label by the position passed to this bind call.
            holder.itemView.setOnClickListener { dealClickByString(dataList[position]) }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun getItemViewType(position: Int): Int {
            return NORMAL_ITEM
        }
    }

    /**
     * The cast to WebActivity throws ClassCastException when the fragment sits in any other
     * activity. A string with no matching case falls through with no effect.
     */
    fun dealClickByString(s: String) {
        when (s) {
            "扫码" -> {
                (activity as WebActivity).scanCode()
            }

            "切换" -> {
                (activity as WebActivity).switchRole()
            }

            "环境变量设置" -> {
                (activity as WebActivity).setEnv()
            }

            "退出" -> {
                (activity as WebActivity).logout()
            }
        }
    }
}
