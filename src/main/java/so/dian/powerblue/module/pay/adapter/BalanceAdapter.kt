/*
 * Binds each BalanceInfo record to an item_balance row of a RecyclerView through CommonAdapter.
 * Each row shows the title, the remaining balance, the amount (colored by its sign), the time and
 * a remark.
 */
package so.dian.powerblue.module.pay.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import kotlinx.android.synthetic.main.item_balance.view.*
import so.dian.powerblue.R
import so.dian.powerblue.vo.BalanceInfo

class BalanceAdapter(context: Context, datas: List<BalanceInfo>) : CommonAdapter<BalanceInfo>(context, R.layout.item_balance, datas) {
    override fun convert(viewHolder: ViewHolder, balanceInfo: BalanceInfo, pos: Int) {
        viewHolder.itemView.tvTitle.text = balanceInfo.balanceTitle
        viewHolder.itemView.tvAddress.text = balanceInfo.payTime
        // This throws if walletAmount is null.
        viewHolder.itemView.tvRemain.text = "余额：${balanceInfo.walletAmount!!}"
        val payAmount = balanceInfo.balanceAmount
        // The sign is read from the text. "-3.00" gets the first color, while "2.00", an empty
        // string or null gets the second.
        val color = if (!TextUtils.isEmpty(payAmount) && payAmount!!.startsWith("-"))
            "#FF5E45"
        else
            "#26C541"
        viewHolder.itemView.tvPay.setTextColor(Color.parseColor(color))
        viewHolder.itemView.tvPay.text = payAmount
        viewHolder.itemView.tvTime.text = balanceInfo.balanceTime
        viewHolder.itemView.tvAddress.text = balanceInfo.balanceMark
    }
}
