/*
 * Builds a dialog that shows four member privileges in a two-column grid with divider lines, which
 * tapping outside does not close. The Builder holds the privilege data and the fragment manager.
 * build() stores the view setup in fInitView, and the adapter's callback opens a second alert
 * dialog, closed by its own icon.
 */
package so.dian.powerblue.dialog

import android.content.Context
import android.graphics.Color
import android.support.v4.app.FragmentManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import so.dian.framework.dialog.BaseDialog
import so.dian.framework.view.IconTextView
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.adapter.MemberPrivilegeAdapter
import so.dian.wecard.recyclerview.ColorDividerItemDecoration

class MemberPrivilegeDialog : BaseDialog() {
    /**
     * Keeps the context for the grid and adapter, and the fragment manager so that the nested
     * alert can be shown from the callback.
     */
    class Builder(val context: Context, val supportFragmentManager: FragmentManager) : BaseDialog.IBuilder<Builder>() {

        // 会员特权列表数据
        val dialogDataMap = listOf(mapOf("imgResId" to R.mipmap.ic_member_privilege_1, "title" to "赠送50元优惠券", "tip" to "全场通用"),
                mapOf("imgResId" to R.mipmap.ic_member_privilege_2, "title" to "每日可免费使用2次", "tip" to "座充特权"),
                mapOf("imgResId" to R.mipmap.ic_member_privilege_3, "title" to "租用5小时内免费/每单", "subTitle" to "（最高减免15元）", "tip" to "充电宝特权"),
                mapOf("imgResId" to R.mipmap.ic_member_privilege_4, "title" to "超时费减半", "subTitle" to "（最高减免15元）", "alertIcon" to R.string.ic_question, "tip" to "充电宝特权"))

        /**
         * Each call returns a new dialog; fInitView is only stored here, so the view lookups below
         * run when the dialog invokes it with its view.
         */
        override fun build(): MemberPrivilegeDialog {
            return MemberPrivilegeDialog().apply({
                layoutId = R.layout.dialog_member_privilege
                // The dialogDataMap entries supply imgResId, title and tip, with subTitle on the
                // last two and alertIcon only on the fourth.
                fInitView = { view, dialog ->
                    // 关闭Dialog
                    view.findViewById<IconTextView>(R.id.icClose).setOnClickListener({ dialog.dismiss() })
                    // 初始化Recyclerview
                    view.findViewById<RecyclerView>(R.id.rvMember).layoutManager = GridLayoutManager(context, 2)
                    view.findViewById<RecyclerView>(R.id.rvMember).addItemDecoration(ColorDividerItemDecoration(context!!.resources.getDimension(R.dimen.y1).toInt(), Color.parseColor("#F5F5F5")))
                    view.findViewById<RecyclerView>(R.id.rvMember).adapter = MemberPrivilegeAdapter(context!!, dialogDataMap) {
                        // Each callback builds and shows a fresh alert under the tag
                        // member_privilege_alert, using the builder's fragment manager.
                        BaseDialog.Builder()
                                .layoutId(R.layout.dialog_member_privilege_alert)
                                .initView { view, dialog ->
                                    // 关闭Dialog
                                    view.findViewById<IconTextView>(R.id.icClose).setOnClickListener { dialog.dismiss() }
                                }
                                .setCanceledOnTouchOutside(false)
                                .build()
                                .show(supportFragmentManager, "member_privilege_alert")
                    }
                }
                // Tapping outside does not dismiss; the close icon's listener is the only close
                // control set up here.
                isCanceledOnTouchOutside = false
            })
        }
    }
}
