/*
 * Replaces the custom navigation bar's buttons with the items the page sends. Each item with an
 * icon URL and an action becomes a 40dp square ImageView loaded by Glide. Its click goes to a
 * ShortcutClickListener with that action and parameters. When the loop ends, llCustom is shown and
 * webMore is hidden.
 */
package so.dian.framework.activity

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.common.utils.ConvertUtils

internal class UpdateNavigationHandler(val webActivity: WebActivity) : BridgeHandler {

    override fun handler(s: String, function: CallBackFunction) {
        val jsonObject = JSONObject.parseObject(s)
        val items = jsonObject.getJSONArray("items")
        // A missing or empty list leaves the current bar and its visibility untouched.
        if (items == null  || items.size == 0) return
        webActivity.llCustom!!.removeAllViews()

        val picWidth = ConvertUtils.dip2px(webActivity, 40)
        val spacing = ConvertUtils.dip2px(webActivity, 20)

        for (i in 0..items.size - 1) {
            val item = items.getJSONObject(i)
            // A null entry returns at once: icons added so far stay, the rest are dropped and
            // visibility is not switched.
            if (item == null) return
            val url = item.getString("icon")
            val action = item.getString("action")
            val parameters = item.getJSONObject("parameters")
            // Items lacking an icon or an action are skipped without a placeholder.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(action)) {
                continue
            }
            val imageView = ImageView(webActivity)
            imageView.setOnClickListener(ShortcutClickListener(this, action, parameters))
            Glide.with(webActivity).load(url).into(imageView)
            val params = LinearLayout.LayoutParams(picWidth, picWidth)
            // The margin test uses the index, so if the last item is skipped the last shown icon
            // still keeps its 20dp gap.
            if (i != items.size - 1) params.rightMargin = spacing
            webActivity.llCustom!!.addView(imageView, params)
        }
        webActivity.llCustom!!.setVisibility(View.VISIBLE)
        webActivity.webMore!!.setVisibility(View.GONE)
    }
}
