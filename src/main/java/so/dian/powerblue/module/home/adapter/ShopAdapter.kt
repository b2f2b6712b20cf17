/*
 * Binds Shop rows in item_shop with a picture loaded by Glide, the name, the address, a
 * table-support label, and the borrow and return counts. Each optional view is set to shown or
 * hidden in both branches, so a reused row does not keep another shop's state.
 */
package so.dian.powerblue.module.home.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import so.dian.powerblue.R
import so.dian.powerblue.vo.Shop

class ShopAdapter(context: Context, datas: List<Shop>) : CommonAdapter<Shop>(context, R.layout.item_shop, datas) {

    override fun convert(viewHolder: ViewHolder, shop: Shop?, pos: Int) {
        val imageView = viewHolder.getView<ImageView>(R.id.imageShopPic)
        val tvTitle =  viewHolder.getView<TextView>(R.id.tvShopTitle)
        val tvAddress =  viewHolder.getView<TextView>(R.id.tvShopAddress)
        val tvBorrow =  viewHolder.getView<TextView>(R.id.tvBorrow)
        val tvReturn =  viewHolder.getView<TextView>(R.id.tvReturn)
        val icBorrow = viewHolder.getView<TextView>(R.id.icBorrow)
        val icReturn = viewHolder.getView<TextView>(R.id.icReturn)
        val tvProvide = viewHolder.getView<TextView>(R.id.tvProvide)

        if (shop != null) {
            if (shop.tableSupport) {
                tvProvide.visibility = View.VISIBLE
            } else {
                tvProvide.visibility = View.GONE
            }
            // Glide is given the row view's context, so the image load is tied to that context.
            val ctx = viewHolder.convertView.context
            Glide.with(ctx)
                    .load(shop.picUrl)
                    .into(imageView)
            tvAddress.text = shop.address
            tvTitle.text= shop.shopName
            // A count of 0 hides both the icon and the text. Otherwise the text is built from the
            // count; for example, borrowNum 3 gives "可借3台".
            if (shop.borrowNum == 0) {
                icBorrow.visibility = View.GONE
                tvBorrow.visibility = View.GONE
            } else {
                icBorrow.visibility = View.VISIBLE
                tvBorrow.visibility = View.VISIBLE
                tvBorrow.text = "可借" + shop.borrowNum + "台"
            }

            if (shop.returnNum == 0) {
                icReturn.visibility = View.GONE
                tvReturn.visibility = View.GONE
            } else {
                icReturn.visibility = View.VISIBLE
                tvReturn.visibility = View.VISIBLE
                tvReturn.text = "可还" + shop.returnNum + "台"
            }

        }
    }

    /**
     * Clears the item click listener held by the CommonAdapter once the RecyclerView detaches this
     * adapter, so the adapter no longer keeps a reference to that listener.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        setOnItemClickListener(null)
    }
}
