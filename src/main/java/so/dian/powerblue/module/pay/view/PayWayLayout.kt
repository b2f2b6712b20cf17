/*
 * Builds a vertical single-choice list of payment methods: renderPaywayView inflates one row per
 * Payway, marks the first one selected and loads its icons with Glide. The selection lives in each
 * Payway's select flag. The check icon views sit in checkViewList in the same order as paywayList,
 * so onClick can repaint row i from item i. selectedPayway reads the flag back, so it needs
 * renderPaywayView to have run with a non-empty list first.
 */
package so.dian.powerblue.module.pay.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import so.dian.framework.view.IconTextView
import so.dian.powerblue.R
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.constant.PowerConstant
import so.dian.powerblue.vo.Payway

class PayWayLayout : LinearLayout, View.OnClickListener {

    private var paywayList: List<Payway>? = null
    /**
     * Holds one check icon per rendered row, added in the same order as paywayList; onClick relies
     * on this index match.
     */
    private var checkViewList: ArrayList<TextView>? = null

    val selectedPayway: Payway?
        get() {
            // Returns the first Payway whose select flag is set, or null if none is set;
            // paywayList!! throws when renderPaywayView has not stored a list yet.
            paywayList!!.forEach { payway ->
                if (payway.select) {
                    return payway
                }
            }
            return null
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        orientation = LinearLayout.VERTICAL
        checkViewList = ArrayList<TextView>()
    }

    fun renderPaywayView(paywayList: List<Payway>?) {
        // A null or empty list leaves both the layout and the stored list untouched.
        if (paywayList == null || paywayList.isEmpty()) {
            return
        }
        this.paywayList = paywayList
        paywayList.forEachIndexed { index, payway ->
            val item = LayoutInflater.from(context).inflate(R.layout.item_payway, this, false)
            addView(item)
            item.findViewById<RelativeLayout>(R.id.rlPayway)
                    .setOnClickListener(this@PayWayLayout)
            if (checkViewList != null) {
                checkViewList!!.add(item.findViewById<RelativeLayout>(R.id.rlPayway)
                        .findViewById<IconTextView>(R.id.icCheck))
            }
            // The tag carries the Payway, so onClick can tell which row was tapped.
            item.findViewById<RelativeLayout>(R.id.rlPayway).tag = payway
            // Only index 0 starts selected, and this overwrites any select flag the caller had
            // set.
            payway.select = index == 0
            val tvPayName = item.findViewById<TextView>(R.id.tvPayName)
            tvPayName.text = getPayName(payway)
            // The main icon is a path joined to URL_PREFIX, while the promotion icon below is
            // loaded exactly as given.
            val url = PowerConstant.URL_PREFIX + payway.icon
            Glide.with(context)
                    .load(url)
                    .into(item.findViewById<ImageView>(R.id.ivPay))

            // Rows without a promotion icon hide it with GONE, so the view takes no space in the
            // row.
            if (!TextUtils.isEmpty(payway.promotionIcon)) {
                val ivPromotion = item.findViewById<ImageView>(R.id.ivPromotion)
                ivPromotion.visibility = View.VISIBLE
                Glide.with(context)
                        .load(payway.promotionIcon)
                        .into(item.findViewById<ImageView>(R.id.ivPromotion))
            } else {
                val ivPromotion = item.findViewById<ImageView>(R.id.ivPromotion)
                ivPromotion.visibility = View.GONE
            }
            val tvCheck = item.findViewById<IconTextView>(R.id.icCheck)
            renderPayway(payway, tvCheck)
        }
    }

    /**
     * Paints the check icon from the select flag: the active checkbox glyph and one color when
     * selected, the radio glyph and another color otherwise.
     */
    private fun renderPayway(payway: Payway, icCheck: TextView) {
        if (payway.select) {
            icCheck.text = resources.getString(R.string.icon_checkbox_active)
            icCheck.setTextColor(Color.parseColor("#26C541"))
        } else {
            icCheck.text = resources.getString(R.string.icon_radio)
            icCheck.setTextColor(Color.parseColor("#DCDCDC"))
        }
    }

    override fun onClick(v: View) {
        if (paywayList == null || paywayList!!.isEmpty()) {
            return
        }
        // The tag was set in renderPaywayView to the Payway instance from the list.
        val payway = v.getTag() as Payway
        val paywayListSize = paywayList!!.size
        for (i in 0..paywayListSize - 1) {
            val p = paywayList!![i]
            // Clears every other flag, so exactly one Payway stays selected, then repaints each
            // row through the check view at the same index.
            p.select = p == payway
            renderPayway(p, checkViewList!![i])
        }
    }

    /**
     * Wallet-type payments show the balance, e.g. name "X" with walletAmount 5 gives "X(5元)". The
     * two app types show the name alone, and any other type gets an empty label. A null name
     * throws at !!.
     */
    private fun getPayName(payway: Payway): String {
        if (payway.payway == PayConstant.PAY_TYPE_WE_CHAT_APP) {
            return payway.name!!
        } else if (payway.payway == PayConstant.PAY_TYPE_ALI_PAY_APP) {
            return payway.name!!
        } else if (payway.payway == PayConstant.PAY_TYPE_XIAODIAN) {
            return payway.name!! + "(" + payway.walletAmount + "元)"
        }
        return ""
    }
}
