/*
 * Fills each member-privilege row of a RecyclerView from a map keyed by strings, and the
 * CommonAdapter base calls convert once per bound row. The image, title and tip are always set,
 * while a missing subTitle or alertIcon key hides its view. A tap on the alert icon calls
 * alertOnClickListener, which gets no row data.
 */
package so.dian.powerblue.module.pay.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import so.dian.framework.view.IconTextView
import so.dian.powerblue.R

class MemberPrivilegeAdapter(val context: Context, datas: List<Map<String, Any>>, val alertOnClickListener: () -> Unit) : CommonAdapter<Map<String, Any>>(context, R.layout.item_member_privilege, datas) {
    override fun convert(holder: ViewHolder, privilege: Map<String, Any>, position: Int) {
        Glide.with(context)
                .load(privilege["imgResId"])
                .into(holder.itemView.findViewById<ImageView>(R.id.ivMember))

        // A missing title or tip key shows the text "null", because toString on a null value
        // returns that string.
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = privilege["title"].toString()
        holder.itemView.findViewById<TextView>(R.id.tvTip).text = privilege["tip"].toString()
        if (privilege.containsKey("subTitle"))
            holder.itemView.findViewById<TextView>(R.id.tvSubTitle).text = privilege["subTitle"].toString()
        else
            holder.itemView.findViewById<TextView>(R.id.tvSubTitle).visibility = View.GONE
        if (privilege.containsKey("alertIcon")) {
            // alertIcon holds a string resource id
            holder.itemView.findViewById<IconTextView>(R.id.icAlert).text = context.resources.getString(privilege["alertIcon"].toString().toInt())
            holder.itemView.findViewById<IconTextView>(R.id.icAlert).setOnClickListener { alertOnClickListener() }
        }
        else {
            holder.itemView.findViewById<IconTextView>(R.id.icAlert).visibility = View.GONE
        }
    }
}
