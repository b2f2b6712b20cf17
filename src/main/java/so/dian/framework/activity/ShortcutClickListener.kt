/*
 * Click listener for a navigation shortcut: it calls the page's JavaScript handler named by
 * action, passing the stored parameters as a JSON string.
 */
package so.dian.framework.activity

import android.view.View
import com.alibaba.fastjson.JSONObject
import so.dian.framework.R
import so.dian.framework.web.VideoEnabledWebView

internal class ShortcutClickListener constructor(private val handler: UpdateNavigationHandler, private val action: String, private val parameters: JSONObject?) : View.OnClickListener {
    public override fun onClick(v: View?) {
        var webView = handler.webActivity.findViewById<VideoEnabledWebView>(R.id.webView)
        // No response callback is given, so any value the page returns is ignored.
        webView.callHandler(action, parameters!!.toJSONString(), null)
    }
}
