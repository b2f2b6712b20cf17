/*
 * Fills each item_message row from a UserMsg: an icon chosen by message type, then the title,
 * content and creation time as given. A null item leaves the row's views untouched.
 */
package so.dian.powerblue.module.user.adapter

import android.content.Context
import android.widget.TextView

import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import so.dian.framework.view.IconTextView
import so.dian.powerblue.R
import so.dian.powerblue.vo.UserMsg

class MessageAdapter(context: Context, datas: List<UserMsg>) : CommonAdapter<UserMsg>(context, R.layout.item_message, datas) {
    override fun convert(holder: ViewHolder, userMsg: UserMsg?, position: Int) {
        if (userMsg != null) {
            // Pay, refund and active types each get their own icon string; any other type value
            // falls back to the unknown icon, so unrecognised types still render a row.
            if (userMsg.type == UserMsg.TYPE_PAY) {
                holder.itemView.findViewById<IconTextView>(R.id.tvMsgIcon).setText(R.string.icon_msg_pay)
            } else if (userMsg.type == UserMsg.TYPE_REFUND) {
                holder.itemView.findViewById<IconTextView>(R.id.tvMsgIcon).setText(R.string.icon_msg_refund)
            } else if (userMsg.type == UserMsg.TYPE_ACTIVE) {
                holder.itemView.findViewById<IconTextView>(R.id.tvMsgIcon).setText(R.string.icon_msg_active)
            } else {
                holder.itemView.findViewById<IconTextView>(R.id.tvMsgIcon).setText(R.string.icon_msg_unknown)
            }
            // Text fields, createTime included, are shown verbatim with no formatting here.
            holder.itemView.findViewById<TextView>(R.id.tvMsgTitle).text = userMsg.title
            holder.itemView.findViewById<TextView>(R.id.tvMsgContent).text = userMsg.content
            holder.itemView.findViewById<TextView>(R.id.tvMsgTime).text = userMsg.createTime
        }
    }
}
