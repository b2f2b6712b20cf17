/*
 * Shared strings: broadcast action names for scan, payment, pickup, loan, return, re-rent and
 * desktop-service events, plus a web base URL, a URL scheme prefix and a phone dial URI.
 */
package so.dian.powerblue.constant

object PowerConstant {
    //广播：扫码的广播
    @JvmField
    var ACTION_SCAN_QR_CODE = "com.meidalife.action.SCAN_QR_CODE"
    //广播：弹出 去支付的提示框
    @JvmField
    var ACTION_BOX_NEED_PAY = "com.meidalife.action.box.NEED_PAY"
    //广播：弹出 等待取移动电源的提示框
    @JvmField
    var ACTION_BOX_WAIT_PICK = "com.meidalife.action.box.WAIT_PICK"
    //广播：弹出 等待插板的提示框
    @JvmField
    var ACTION_BOX_WAIT_OPEN = "com.meidalife.action.box.WAIT_OPEN"
    //广播：弹出 请等待充电的提示框
    @JvmField
    var ACTION_BOX_SUCCESS_LOAN = "com.meidalife.action.box.SUCCESS_LOAN"
    //广播：弹出 结束充电的提示框
    @JvmField
    var ACTION_BOX_SUCCESS_RETURN = "com.meidalife.action.box.SUCCESS_RETURN"
    // 广播：启动服务
    @JvmField
    var ACTION_DESKTOP_START = "com.meidalife.action.desktop.START"
    // 广播：结束服务
    @JvmField
    var ACTION_DESKTOP_END = "com.meidalife.action.desktop.END"
    //广播：续租
    @JvmField
    var ACTION_BOX_RELOAN = "com.meidalife.action.box.RELOAN"
    /**
     * The two URL fields are val, so unlike the action names and CALL_URI they cannot be
     * reassigned at runtime.
     */
    @JvmField
    val WEB_BASE_URL:String = "https://m.sample-app.example/"
    @JvmField
    val URL_PREFIX:String = "https:"
    @JvmField
    var CALL_URI:String = "tel:400-555-0100"
}
