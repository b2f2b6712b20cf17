/*
 * Binds OrderInfo records into order list rows, showing the address, a date, the amount with a 元
 * suffix, the order number and a status label. The public type field is set by whoever owns the
 * adapter and decides which statuses get a label. A type of 1 labels the in-progress, unpaid,
 * paid, refunded and paused states, and any other type labels only the two desktop states.
 */
package so.dian.powerblue.module.pay.adapter

import android.content.Context
import android.text.TextUtils
import android.widget.TextView

import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import so.dian.framework.ext.getSimplePrice
import so.dian.powerblue.R
import so.dian.powerblue.constant.OrderStatus
import so.dian.powerblue.vo.OrderInfo

class OrderAdapter(context: Context, datas: List<OrderInfo>) : CommonAdapter<OrderInfo>(context, R.layout.item_order, datas) {

    //为1时显示计费中/待支付等状态，否则只显示已支付/已退款
    var type = 0

    override fun convert(viewHolder: ViewHolder, orderInfo: OrderInfo, pos: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.tvAddress).text = orderInfo.loanAddress
        // The payment time is shown when present, and an empty or null payTime falls back to the
        // loan time.
        viewHolder.itemView.findViewById<TextView>(R.id.tvDate).text = if (TextUtils.isEmpty(orderInfo.payTime)) orderInfo.loanTime else orderInfo.payTime
        viewHolder.itemView.findViewById<TextView>(R.id.tvPay).text = getSimplePrice(orderInfo.orderAmount) + "元"

        viewHolder.itemView.findViewById<TextView>(R.id.tvOrderNo).text = "订单号：${orderInfo.orderNo}"

        // A status that the chosen branch does not handle sets no text on tvStatus, so the view
        // keeps whatever text its layout or an earlier binding gave it.
        if (type == 1) {
            when (orderInfo.status) {
                OrderStatus.Ing -> viewHolder.itemView.findViewById<TextView>(R.id.tvStatus).text = "计费中"
                OrderStatus.UnPay -> viewHolder.itemView.findViewById<TextView>(R.id.tvStatus).text = "待支付"
                OrderStatus.Payed -> viewHolder.itemView.findViewById<TextView>(R.id.tvStatus).text = "已支付"
                OrderStatus.Refund -> viewHolder.itemView.findViewById<TextView>(R.id.tvStatus).text = "已退款"
                OrderStatus.Pause -> viewHolder.itemView.findViewById<TextView>(R.id.tvStatus).text = "计费暂停"
            }
        } else {
            when (orderInfo.status) {
                OrderStatus.DesktopPayed -> viewHolder.itemView.findViewById<TextView>(R.id.tvStatus).text = "已支付"
                OrderStatus.DesktopRefund -> viewHolder.itemView.findViewById<TextView>(R.id.tvStatus).text = "已退款"
            }
        }
    }
}
