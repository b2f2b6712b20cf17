/*
 * Broadcast action names, extra keys and the 0/1 result codes that AliPayUtil uses to report pay
 * and auth outcomes; all are read-only from outside.
 */
package so.dian.framework.alibaba

object AliConstant {
    var ACTION_PAY_RESULT_WITH_ALI = "com.meidalife.action.PAY_RESULT_WITH_ALI"
        private set
    var KEY_PAY_RESULT = "pay_state"
        private set
    var ACTION_AUTH_FROM_ALI = "com.meidalife.action.AUTH_FROM_ALI"
        private set
    var KEY_AUTH_RESULT = "auth_state"
        private set
    val RESULT_SUCCESS = 0
    var RESULT_FAIL = 1
        private set
}
