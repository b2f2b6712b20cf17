/*
 * A RecyclerView adapter for membership purchase options that keeps exactly one option marked as
 * selected. Setting selectedPosition rebinds every row, and selectedItem reads the option at that
 * index from dataList. Binding fills each row's text, shows the tag badge only when a tag exists,
 * and gives the selected row a background that depends on where it sits in the list.
 */
package so.dian.powerblue.module.pay.activity

import android.text.TextUtils
import android.view.View
import android.widget.TextView

import so.dian.powerblue.R
import so.dian.powerblue.vo.MemberBuyOption
import so.dian.powerblue.widget.SimpleRecyclerAdapter
import so.dian.powerblue.widget.SimpleViewHolder

class VipBuyOptionAdapter : SimpleRecyclerAdapter<MemberBuyOption>() {

    /**
     * Defaults to the first option, and it is not range-checked, so selectedItem on an empty list
     * or an out-of-range index throws.
     */
    var selectedPosition: Int = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getLayoutId(): Int = R.layout.item_member_buy_list

    val selectedItem
        get() = dataList[selectedPosition]

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        val buyOption = get(position)
        with(holder.itemView) {
            findViewById<TextView>(R.id.subtitle).text = buyOption.subtitle
            findViewById<TextView>(R.id.title).text = buyOption.title
            // Both branches set visibility because a recycled row may still show the previous
            // option's tag.
            if (!TextUtils.isEmpty(buyOption.tag)) {
                findViewById<TextView>(R.id.tips).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tips).text = buyOption.tag
            } else {
                findViewById<TextView>(R.id.tips).visibility = View.GONE
            }
            findViewById<TextView>(R.id.price).text = buyOption.readablePrice

            if (selectedPosition == position) {
                holder.itemView.isSelected = true
                // With three options, position 0 gets the top background, 2 gets the bottom and 1
                // gets the center; for a single option, the 0 branch matches first.
                holder.itemView.setBackgroundResource(when (position) {
                    0 -> R.drawable.bg_item_member_buy_top
                    itemCount - 1 -> R.drawable.bg_item_member_buy_bottom
                    else -> R.drawable.bg_item_member_buy_center
                })
            } else {
                holder.itemView.isSelected = false
                // Resource 0 clears the background that a recycled row may carry from a selected
                // position.
                holder.itemView.setBackgroundResource(0)
            }
        }
    }

}
