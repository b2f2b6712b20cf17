/*
 * Renders coupon rows in two modes. When canSelect is false, the rows only display coupons. When
 * canSelect is true, the item_coupon_select layout adds the cbCoupon checkbox so one coupon can be
 * picked. A canUse of 1 gives the usable look. Any other code hides the usable parts and loads a
 * matching status image with Glide. In picking mode, the checkbox tag holds the checked
 * CouponInfo, and each change is passed to the caller's listener, so the caller reads the tag to
 * learn the choice. selectedCouponId decides which row starts checked.
 */
package so.dian.powerblue.module.pay.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.CompoundButton
import com.bumptech.glide.Glide
import com.javalong.richtext.RichText
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import kotlinx.android.synthetic.main.item_coupon_select.view.*
import so.dian.framework.ext.getSimpleTime
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.view.ExpandTextView
import so.dian.powerblue.vo.CouponInfo

/**
 * The layout is fixed by canSelect when the adapter is built. cbCoupon is always reached through
 * safe calls, so binding goes on even when the row has no such view.
 */
class CouponAdapter(val context: Context, val canSelect: Boolean, val selectedCouponId: String?, datas: List<CouponInfo>, val listener: CompoundButton.OnCheckedChangeListener) : CommonAdapter<CouponInfo>(context, if (canSelect) R.layout.item_coupon_select else R.layout.item_coupon, datas) {

    override fun convert(viewHolder: ViewHolder, couponInfo: CouponInfo, pos: Int) {
        val tvTitle = viewHolder.itemView.tvTitle
        val tvPrice = viewHolder.itemView.tvPrice
        val tvExpire = viewHolder.itemView.tvExpire
        val expandText: ExpandTextView = viewHolder.itemView.expandText
        val ivStatus = viewHolder.itemView.ivStatus
        val llUse = viewHolder.itemView.llUse
        val vBottomLine = viewHolder.itemView.vBottomLine
        val cbCoupon = viewHolder.itemView.cbCoupon
        // The size from R.dimen.y24 applies only to the range 0 to 1, which is the "¥" sign. The
        // amount keeps the view's own size.
        val builder = RichText.Builder(context)
                .fontSize(0, 1, context.resources.getDimension(R.dimen.y24).toInt())
                .text("¥${couponInfo.amount}")
        builder.build(tvPrice)
        tvTitle.text = "${couponInfo.couponName}"
        tvExpire.text = "有效期：${getSimpleTime(couponInfo.endTimems)}"
        expandText.setText(couponInfo.scope)
        // After toggling, the row is rebound at pos, the position captured at bind time.
        expandText.setOnClickListener {
            expandText.toggle()
            notifyItemChanged(pos)
        }
        viewHolder.itemView.setOnClickListener {
            // Tapping anywhere on the row flips the checkbox, but only for usable coupons. In
            // picking mode the flip then reaches the change listener set below.
            if (couponInfo.canUse == CouponInfo.STATE_VALID) {
                cbCoupon?.apply {
                    isChecked = !this.isChecked
                }
            }
        }
        if (!canSelect) {
            cbCoupon?.visibility = View.GONE
            if (couponInfo.canUse == CouponInfo.STATE_VALID) {
                tvPrice.setTextColor(Color.parseColor("#00BC31"))
                llUse.visibility = View.VISIBLE
                ivStatus.visibility = View.GONE
                vBottomLine.setBackgroundResource(R.drawable.bg_00bc31_r7_bottom)
            } else {
                tvPrice.setTextColor(Color.parseColor("#909090"))
                llUse.visibility = View.GONE
                ivStatus.visibility = View.VISIBLE
                vBottomLine.setBackgroundResource(R.drawable.bg_909090_r7_bottom)
                // Here canUse is never 1. A value of 0 shows the "can't use" image, 2 shows the
                // "expired" image, and any other value shows the "used" image.
                val statusImage: Int = when (couponInfo.canUse) {
                    CouponInfo.STATE_CANT_USE -> R.mipmap.ic_coupon_cant_use
                    CouponInfo.STATE_EXPIRED -> R.mipmap.ic_coupon_expired
                    else -> R.mipmap.ic_coupon_used
                }
                Glide.with(context)
                        .load(statusImage)
                        .into(ivStatus)
            }
        } else {
            if (couponInfo.canUse == CouponInfo.STATE_VALID) {
                cbCoupon?.visibility = View.VISIBLE
                ivStatus.visibility = View.GONE
                vBottomLine.setBackgroundResource(R.drawable.bg_00bc31_r7_bottom)
                // A null selectedCouponId leaves every row unchecked, unless the coupon's id is
                // also null.
                val isSelectedCoupon = selectedCouponId == couponInfo.id
                tvPrice.setTextColor(Color.parseColor("#00BC31"))
                // A recycled row still holds the listener of the coupon it showed before.
                cbCoupon?.setOnCheckedChangeListener(null)
                cbCoupon?.isChecked = isSelectedCoupon
                if (isSelectedCoupon) {
                    tvTitle.setTextColor(Color.parseColor("#26c541"))
                    tvExpire.setTextColor(Color.parseColor("#26c541"))
                } else {
                    tvTitle.setTextColor(Color.parseColor("#343434"))
                    tvExpire.setTextColor(Color.parseColor("#4F4F4F"))
                }
            } else {
                cbCoupon?.visibility = View.GONE
                tvPrice.setTextColor(Color.parseColor("#909090"))
                ivStatus.visibility = View.VISIBLE
                vBottomLine.setBackgroundResource(R.drawable.bg_909090_r7_bottom)
                val statusImage: Int = when (couponInfo.canUse) {
                    CouponInfo.STATE_CANT_USE -> R.mipmap.ic_coupon_cant_use
                    CouponInfo.STATE_EXPIRED -> R.mipmap.ic_coupon_expired
                    else -> R.mipmap.ic_coupon_used
                }
                Glide.with(context)
                        .load(statusImage)
                        .into(ivStatus)
            }
            // This listener is attached to every row in picking mode, but only usable coupons act
            // on it. The tag holds the coupon while it is checked and is cleared on uncheck,
            // before the caller is notified.
            cbCoupon?.setOnCheckedChangeListener { buttonView, isChecked ->
                if (couponInfo.canUse == CouponInfo.STATE_VALID) {
                    cbCoupon?.tag = if (isChecked) couponInfo else null
                    listener.onCheckedChanged(buttonView, isChecked)
                }
            }
        }
    }

}
