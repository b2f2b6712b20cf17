package so.dian.powerblue.vo

import android.text.TextUtils

class FoxAdInfo {
    /**广告素材URL 图片或者视频*/
    var adMaterialUrl: String? = null
    /**地址跳转链接*/
    var linkUrl: String? = null
    /**展示埋点*/
    var viewBackUrl: String? = null
    /**点击埋点*/
    var clickBackUrl: String? = null
    /**是否有二维码*/
    var haveQrcode: String? = null

    /**二维码地址*/
    var qrcodeUrl: String? = null

    /**是否有声音*/
    var haveSound: String? = null

    /**广告联播动画类型*/
    var modelType: String? = null

    /**跳转小程序原始id,加密
     *  跳转支付宝用 appid
     *跳转微信用 path
     *跳转京东用 AdCategoryType*/
    var programId: String? = null

    /** 跳转小程序路径
     *  适用于跳转京东，只有当type为5的时候才返回这个参数
     */
    var programPath: String? = null

    /**1 跳转支付宝 2 跳转微信 3跳转京东小程序*/
    var programJumpType: String? = null

    /**联播间隔时长 单位秒*/
    var timeInterval: String? = null

    /**联播总时间 单位秒*/
    var totalTime: String? = null

    val isValid: Boolean
        get() = !TextUtils.isEmpty(adMaterialUrl) &&
                !TextUtils.isEmpty(linkUrl) &&
                !TextUtils.isEmpty(viewBackUrl) &&
                !TextUtils.isEmpty(clickBackUrl)
}
