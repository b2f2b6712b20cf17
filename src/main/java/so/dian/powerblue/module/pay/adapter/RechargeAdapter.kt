/*
 * Binds RechargeType options into recharge amount rows, drawing the selected option highlighted
 * and the others greyed. Each item's select flag drives every style choice, and it is read only at
 * bind time, so a change of selection shows only after the rows are rebound.
 */
package so.dian.powerblue.module.pay.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import so.dian.powerblue.R
import so.dian.powerblue.vo.RechargeType

class RechargeAdapter (context: Context, datas: MutableList<RechargeType>) : CommonAdapter<RechargeType>(context, R.layout.item_recharge, datas) {
    override fun convert(holder: ViewHolder, rechargeType: RechargeType, position: Int) {
        val tvItem = holder.getView<View>(R.id.rl_item)
        val tvPrice = holder.getView<TextView>(R.id.tv_price)
        val tvPre = holder.getView<TextView>(R.id.tv_pre)
        val tvPost = holder.getView<TextView>(R.id.tv_post)
        tvPrice.text = rechargeType.rechargeAmount
        // Selected rows use #1C1C20 for the amount and the labels around it, and unselected rows
        // use #BDBDBD. The same flag picks the border drawable on the row container.
        tvPre.setTextColor(Color.parseColor(if(rechargeType.select) "#1C1C20" else ("#BDBDBD")))
        tvPost.setTextColor(Color.parseColor(if(rechargeType.select) "#1C1C20" else ("#BDBDBD")))
        tvPrice.setTextColor(Color.parseColor(if(rechargeType.select) "#1C1C20" else ("#BDBDBD")))
        tvItem.setBackgroundResource(if(rechargeType.select) R.drawable.border_26c541_r20_btn else R.drawable.border_bg_bdbdbd_r20_btn)
    }
}
