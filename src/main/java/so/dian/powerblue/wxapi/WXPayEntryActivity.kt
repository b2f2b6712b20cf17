package so.dian.powerblue.wxapi

/**
 * WeChat opens this screen with the result of a payment (PayReq sent by WxManager.pay). It reads the Intent as
 * WXEntryActivity does; WxManager sends the PayResp on as the local broadcast
 * WxConstants.ACTION_PAY_RESULT_WITH_WX that the pay screens listen for.
 */
class WXPayEntryActivity : WXEntryActivity()
