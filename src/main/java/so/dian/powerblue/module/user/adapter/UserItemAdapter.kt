/*
 * Shows a fixed menu of six rows, each an icon and a title, with no backing data list: null is
 * passed as the data, the count is hard-coded, and binding reads the two arrays by position.
 */
package so.dian.powerblue.module.user.adapter

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import so.dian.powerblue.R

class UserItemAdapter(context: Context) : CommonAdapter<Any>(context, R.layout.item_user, null) {

    /**
     * titles and imgs are paired by index, and each must keep six entries to match getItemCount.
     */
    val titles = arrayOf("我的充电", "我的钱包", "优惠券", "消息", "帮助", "关于")
    val imgs = arrayOf(R.mipmap.ic_user_power, R.mipmap.ic_user_wallet, R.mipmap.ic_user_coupon, R.mipmap.ic_user_message, R.mipmap.ic_user_help, R.mipmap.ic_user_about)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(holder.convertView.context)
                .load(imgs[position])
                .into(holder.itemView.findViewById<ImageView>(R.id.ivImage))
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = titles[position]
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * Left empty because onBindViewHolder above does all the binding and never calls super.
     */
    override fun convert(viewHolder: ViewHolder, any: Any, pos: Int) {

    }

    override fun getItemCount(): Int {
        return 6
    }
}
