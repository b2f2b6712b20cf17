/*
 * Collects a payment result map into three properties, copying only the values under the keys
 * resultStatus, result and memo and ignoring every other key.
 */
package so.dian.framework.alibaba

import android.text.TextUtils

class PayResult(rawResult: Map<String, String>?) {
    var resultStatus: String? = null
        private set
    internal var result: String? = null
    var memo: String? = null
        private set

    /**
     * The result property is internal, so this public method is how code outside the module reads
     * it.
     */
    fun getResult(): String? {
        return result
    }

    override fun toString(): String {
        return "resultStatus={$resultStatus};memo={$memo};result={$result}"
    }

    init {
        // A null map, or a missing key, leaves that property null.
        if (null != rawResult) {
            for (key in rawResult.keys) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult[key]
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult[key]
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult[key]
                }
            }
        }
    }
}
