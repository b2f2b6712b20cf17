/*
 * Builds the fields of an authorization answer. Status, memo and result are read through
 * PayResult. The result text is then split on "&" into name=value pairs, and the known names fill
 * resultCode, authCode and alipayOpenId.
 */
package so.dian.framework.alibaba

/**
 * The answer of AuthTask.authV2: resultStatus, memo and result, whose `key="value"&...` pairs hold
 * result_code, alipay_open_id (user_id) and auth_code.
 */
class AuthResult(rawResult: Map<String, String>?, removeBrackets: Boolean) {
    /**
     * Every field stays null when rawResult is null.
     */
    var resultStatus: String? = null
        private set
    var memo: String? = null
        private set
    var result: String? = null
        private set
    var resultCode: String? = null
        private set
    var authCode: String? = null
        private set
    var alipayOpenId: String? = null
        private set

    init {
        if (rawResult != null) {
            // the SDK's answer map reads as PayTask's does
            PayResult(rawResult).let {
                resultStatus = it.resultStatus
                result = it.getResult()
                memo = it.memo
            }
            // A null result yields one empty pair, which the index check below skips.
            val pairs = (result ?: "").split("&")
            for (pair in pairs) {
                val index = pair.indexOf('=')
                // Skips pairs with no "=" or an empty name (index 0). Everything after the first
                // "=" is kept, so values may contain "=".
                if (index <= 0) {
                    continue
                }
                val name = pair.substring(0, index)
                var value = pair.substring(index + 1)
                // Example: with removeBrackets, auth_code="abc" gives abc; a single quote
                // character (length 1) is left as is.
                if (removeBrackets && value.length >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length - 1)
                }
                // alipay_open_id always wins: user_id only fills an empty slot. So
                // "user_id=1&alipay_open_id=2" and the reverse order both give 2.
                when (name) {
                    "alipay_open_id", "user_id" -> if (alipayOpenId == null || name == "alipay_open_id") alipayOpenId = value
                    "auth_code" -> authCode = value
                    "result_code" -> resultCode = value
                }
            }
        }
    }

    /**
     * resultCode and alipayOpenId are not part of this text.
     */
    override fun toString(): String {
        return "authCode={$authCode}; resultStatus={$resultStatus}; memo={$memo}; result={$result}"
    }
}
