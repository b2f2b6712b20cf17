package so.dian.framework.wechat

/** The WeChat user as sns/userinfo returns it. */
class WxUserInfo {
    var openid: String? = null
    var unionid: String? = null
    var nickname: String? = null
    var headimgurl: String? = null
}
