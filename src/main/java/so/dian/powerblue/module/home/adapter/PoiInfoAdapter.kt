/*
 * Binds PoiInfo rows with item_poi, filling in the title and address and showing a check icon for
 * the selected place.
 */
package so.dian.powerblue.module.home.adapter

import android.content.Context
import android.view.View
import android.widget.TextView

import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import so.dian.framework.view.IconTextView
import so.dian.powerblue.R
import so.dian.powerblue.vo.PoiInfo

class PoiInfoAdapter(context: Context, datas: List<PoiInfo>) : CommonAdapter<PoiInfo>(context, R.layout.item_poi, datas) {

    override fun convert(viewHolder: ViewHolder, poiInfo: PoiInfo?, pos: Int) {
        if (poiInfo != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).text = poiInfo.title
            viewHolder.itemView.findViewById<TextView>(R.id.tvAddress).text = poiInfo.address
            // Both branches set the icon visibility because rows are reused. A null item leaves
            // the row's views unchanged.
            if (poiInfo.selected) {
                viewHolder.itemView.findViewById<IconTextView>(R.id.icCheck).visibility = View.VISIBLE
            } else {
                viewHolder.itemView.findViewById<IconTextView>(R.id.icCheck).visibility = View.GONE
            }
        }

    }
}
