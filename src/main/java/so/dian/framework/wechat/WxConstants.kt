package so.dian.framework.wechat

/** Local broadcast actions of the WeChat sign-in and pay flow (extras: the SDK response's toBundle). */
object WxConstants {
    /** A SendAuth.Resp arrived (WXEntryActivity). */
    const val ACTION_AUTH_FROM_WX = "so.dian.framework.wechat.ACTION_AUTH_FROM_WX"

    /** WxManager.loadWXUserInfo() has loaded the user info (WxManager.getUserInfo()). */
    const val ACTION_USER_INFO_LOADED = "so.dian.framework.wechat.ACTION_USER_INFO_LOADED"

    /** A PayResp arrived (WXPayEntryActivity). */
    const val ACTION_PAY_RESULT_WITH_WX = "so.dian.framework.wechat.ACTION_PAY_RESULT_WITH_WX"

    /** Base of WeChat's web API (sns/oauth2/access_token, sns/userinfo); runs and tests set WxManager.apiBaseUrl. */
    const val API_BASE_URL = "https://api.weixin.qq.com/"
}
