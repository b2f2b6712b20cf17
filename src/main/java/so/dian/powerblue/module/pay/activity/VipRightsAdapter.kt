package so.dian.powerblue.module.pay.activity

import android.support.v7.app.AlertDialog
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import so.dian.powerblue.R
import so.dian.powerblue.vo.MemberRights
import so.dian.powerblue.widget.SimpleRecyclerAdapter
import so.dian.powerblue.widget.SimpleViewHolder

/**
 * Binds membership-rights rows: the name, subtitle and remark text plus an icon loaded from
 * rights.icon with Glide. When a right has a desc, its name shows a help icon, and tapping the
 * name opens an AlertDialog with the desc title and content. Without a desc, the icon and click
 * handler are removed.
 */
class VipRightsAdapter : SimpleRecyclerAdapter<MemberRights>() {

    override fun getLayoutId(): Int = R.layout.item_member_rights

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        val rights = get(position)
        with(holder.itemView) {
            findViewById<TextView>(R.id.rightName).text = rights.rightName
            findViewById<TextView>(R.id.rightSubtitle).text = rights.subtitle
            findViewById<TextView>(R.id.rightRemark).text = rights.remark

            // Glide.with on the ImageView ties the request to that view's host, and into on a
            // reused view replaces any earlier load for it.
            Glide.with(findViewById<ImageView>(R.id.rightIcon))
                    .load(rights.icon)
                    .into(findViewById<ImageView>(R.id.rightIcon))

            // Each branch sets both the drawable and the listener, so a recycled row never keeps
            // the help icon or dialog of a previous right.
            if (rights.desc == null) {
                findViewById<TextView>(R.id.rightName).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                findViewById<TextView>(R.id.rightName).setOnClickListener(null)
            } else {
                findViewById<TextView>(R.id.rightName).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_help_gray, 0)
                // The listener captures this row's rights object, so the dialog shows the desc of
                // the right bound at this moment.
                findViewById<TextView>(R.id.rightName).setOnClickListener { view ->
                    val context = view.context
                    AlertDialog.Builder(context)
                            .setTitle(rights.desc.title)
                            .setMessage(rights.desc.content)
                            .show()
                }
            }
        }
    }

}
