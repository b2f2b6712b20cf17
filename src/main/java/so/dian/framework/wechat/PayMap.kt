package so.dian.framework.wechat

import com.alibaba.fastjson.annotation.JSONField
import com.google.gson.annotations.SerializedName

/** The server-signed parameters of a WeChat app payment (PayReq), as the server sends them. */
class PayMap {
    var appid: String? = null
    var partnerid: String? = null
    var prepayid: String? = null
    @SerializedName("package")
    @JSONField(name = "package")
    var packageValue: String? = null
    var noncestr: String? = null
    var timestamp: String? = null
    var sign: String? = null
    var signType: String? = null
}
