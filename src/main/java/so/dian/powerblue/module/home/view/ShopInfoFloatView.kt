/*
 * Shows one shop's details in a card that slides up from below while fading in, and slides back
 * out on request. init places the view dp220 below its position and makes it fully transparent.
 * slideIn inflates the card layout once, fills it from the Shop, then animates it to dp60 above
 * its resting place over 500 ms. Both the navigation row and the whole card open the shop detail
 * screen with the current position.
 */
package so.dian.powerblue.module.home.view

import android.content.Context
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.tencent.tencentmap.mapsdk.maps.model.LatLng

import so.dian.framework.map.util.AMapUtil
import so.dian.powerblue.R
import so.dian.powerblue.app.PowerModule
import so.dian.powerblue.vo.Shop

class ShopInfoFloatView: LinearLayout {
    var currentHeight: Int = 0
        private set
    /**
     * Inflating with this as root returns this view itself, so the field holds the float view
     * rather than the card layout. The null check keeps the layout from being added twice.
     */
    private var oneShopView: View? = null
    private var dp60: Float = 0.toFloat()
    private var dp220: Float = 0.toFloat()

    constructor(context: Context, attrs: AttributeSet): super(context,attrs){
        init()
    }
    constructor(context: Context): super(context){
        init()
    }

    private fun init() {
        orientation = LinearLayout.VERTICAL
        alpha = 0f
        dp60 = resources.getDimension(R.dimen.y60)
        dp220 = resources.getDimension(R.dimen.y220)
        translationY = dp220
    }

    fun slideIn(curPos: LatLng, shop: Shop) {
        if (oneShopView == null) {
            oneShopView = LayoutInflater.from(context).inflate(R.layout.layout_shop_info, this)
        }
        resetOneShopData(curPos, shop, oneShopView)
        ViewCompat.animate(this).translationY(-dp60).alpha(1f).setDuration(500).start()
    }

    fun slideOut() {
        ViewCompat.animate(this).translationY(dp220).alpha(0f).setDuration(500).start()
    }

    private fun resetOneShopData(curPos: LatLng?, shop: Shop?, holder: View?) {
        // A null shop or position returns early and leaves the previous texts, click targets and
        // currentHeight unchanged.
        shop ?: let { return }
        curPos?:let { return }

        val view = findViewById<TextView>(R.id.tvShopTitle)
        view.text = shop.shopName

        // tvShopAddress and tvShopDistance are null-checked, so the layout may omit them without a
        // crash.
        if (findViewById<TextView>(R.id.tvShopAddress) != null) {
            findViewById<TextView>(R.id.tvShopAddress).text = AMapUtil.getDistance(shop.distance) + " " + shop.address
        }

        if (shop.tableSupport) {
            findViewById<TextView>(R.id.tvProvide).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvProvide).visibility = View.GONE
        }

        // A count of zero hides both the icon and the text; otherwise, for a count of 3, the text
        // reads 可借3台.
        if (shop.borrowNum == 0) {
            findViewById<TextView>(R.id.icBorrow).visibility = View.GONE
            findViewById<TextView>(R.id.tvBorrow).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.icBorrow).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvBorrow).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvBorrow).text = "可借" + shop.borrowNum  + "台"
        }

        if (shop.returnNum == 0) {
            findViewById<TextView>(R.id.icReturn).visibility = View.GONE
            findViewById<TextView>(R.id.tvReturn).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.icReturn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvReturn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvReturn).text = "可还" + shop.returnNum + "台"
        }
        if (findViewById<TextView>(R.id.tvShopDistance) != null) {
            // distance is multiplied by 1000, truncated and shown in metres, so 0.4567 becomes
            // 456米.
            findViewById<TextView>(R.id.tvShopDistance).text = (1000 * shop.distance).toInt().toString() + "米"
        }

        // The listeners are replaced on every fill, so a tap always uses the latest shop and
        // position; shop.id must be non-null by the time of the tap.
        findViewById<LinearLayout>(R.id.layoutNavigation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                PowerModule.getInstance().gotoShopDetail(shop.id!!, curPos.latitude, curPos.longitude)
            }
        })

        holder!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                PowerModule.getInstance().gotoShopDetail(shop.id!!, curPos.latitude, curPos.longitude)
            }
        })

        // Stays 0 until a fill succeeds; after that it is always the y95 dimension truncated to
        // whole pixels, whatever the content.
        currentHeight = resources.getDimension(R.dimen.y95).toInt()
    }
}
