/*
 * Shows FilterItem names in a RecyclerView and styles each row by the mode held in type. Modes 0
 * and 2 mark rows by isSelected with a check icon and text color. Mode 1 also gives every row a
 * background and highlights the row chosen by the latest click. Two flags work together:
 * isSelected is the item's given state, and isChecked records the last click in this adapter. A
 * click clears isChecked on every item, sets it on the clicked one, rebinds all rows and then
 * tells the OnFilterClickListener.
 */
package so.dian.powerblue.module.home.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zhy.adapter.recyclerview.base.ViewHolder

import so.dian.powerblue.R
import so.dian.powerblue.vo.FilterItem

class FilterAdapter(private val context: Context, val dataList: List<FilterItem>?,
                    private var type: Int) : RecyclerView.Adapter<ViewHolder>() {

    private var onItemClickListener: OnFilterClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(context,
                LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // dataList!! holds here because getItemCount returns 0 for a null list, so no row is bound
        // then.
        val filterItem = dataList!![position]
        val tvFilter = holder.getView<TextView>(R.id.tvFilter)
        val icCheck = holder.getView<TextView>(R.id.icCheck)

        tvFilter.text = filterItem.name

        if (filterItem.isSelected) {
            if (type == 0 || type == 2) {
                icCheck.visibility = View.VISIBLE
                tvFilter.setTextColor(Color.parseColor("#26C541"))
            }

            // In mode 1, the check icon shows for a selected item only when it has no sub tabs,
            // whether subTabs is null or empty.
            if (type == 1) {
                val subTabs = filterItem.subTabs
                if (subTabs != null) {
                    if (subTabs.size == 0) {
                        icCheck.visibility = View.VISIBLE
                    } else {
                        icCheck.visibility = View.GONE
                    }
                } else {
                    icCheck.visibility = View.VISIBLE
                }

            }
        } else {
            icCheck.visibility = View.GONE
            if (type == 0 || type == 2) {
                tvFilter.setTextColor(Color.parseColor("#1C1C20"))
            }


        }

        // Mode 1 text color and background are set here for every row and override any earlier
        // color, so the highlight follows getCurrentIsCheck and not isSelected alone.
        if (type == 1) {
            if (getCurrentIsCheck(filterItem)) {
                tvFilter.setTextColor(Color.parseColor("#26C541"))
                holder.itemView.setBackgroundColor(Color.WHITE)
            } else {
                holder.itemView.setBackgroundColor(Color.parseColor("#F5F5F5"))
                tvFilter.setTextColor(Color.parseColor("#1C1C20"))
            }

        }

        holder.itemView.setOnClickListener {
            // All flags are cleared first so at most one item has isChecked. notifyDataSetChanged
            // then rebinds every row, which also clears the old highlight.
            setAllCheckFalse()
            filterItem.isChecked = true
            notifyDataSetChanged()
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClick(filterItem)
            }
        }
    }

    /**
     * Once any item in the list has isChecked, only that item is highlighted; before any click,
     * the highlight falls back to isSelected. Example: A is selected and B is not; after clicking
     * B, B.isChecked is true, so A returns false and B returns true.
     */
    private fun getCurrentIsCheck(filterItem: FilterItem): Boolean {
        if(dataList == null) return false
        var hasChecked = false
        for ( item in dataList) {
            if (item.isChecked) {
                hasChecked = true
                break
            }
        }
        return if (hasChecked) {
           filterItem.isChecked
        } else {
            filterItem.isSelected
        }
    }

    private fun setAllCheckFalse() {
        if(dataList == null) return
        val size = dataList.size
        for (i in 0 until size) {
            dataList[i].isChecked = false
        }
    }

    override fun getItemCount(): Int {
        return dataList?.size  ?: 0
    }

    interface OnFilterClickListener {
        fun onItemClick(filterItem: FilterItem)
    }

    fun setOnFilterClickListener(onItemClickListener: OnFilterClickListener) {
        this.onItemClickListener = onItemClickListener
    }
}
