/*
 * Forwards the string picked in the date-time dialog, possibly null, to the page's pending
 * pickTime bridge callback.
 */
package so.dian.framework.activity

import so.dian.framework.utils.DateTimePickDialogUtils

internal class PickTimeCallBack(private val handler: SelectTimeHandler) : DateTimePickDialogUtils.CallBack<String> {

    override fun callBack(s: String?) {
        handler.webActivity.pickTime!!.onCallBack(handler.webActivity.genCallBack(s))
    }
}
