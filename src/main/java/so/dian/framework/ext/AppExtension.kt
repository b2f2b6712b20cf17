/*
 * Formatting and validation helpers for display text: prices without trailing zeros,
 * epoch-millisecond dates through one shared formatter, and 11-digit mobile number checking and
 * masking.
 */
package so.dian.framework.ext

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.regex.Pattern

const val REGEX_MOBILE = "^[1][123456789][0-9]{9}$"

//获取格式时间
val sdf = SimpleDateFormat("yyyy年MM月dd日")

/**
 * 获取格式化的价格
 */
fun getSimplePrice(price: Double?): String {
    if (price == null) {
        return ""
    } else if (price == 0.0) {
        return "0"
    }
    if (price - price.toInt() > 0) {
        return BigDecimal.valueOf(price)
                .stripTrailingZeros()
                .toPlainString()
    }
    // toPlainString keeps the exponent form away, so 100.0 gives "100" rather than "1E+2".
    return BigDecimal.valueOf(price)
            .stripTrailingZeros()
            .toPlainString()
}

/**
 * 获取格式时间
 */
fun getSimpleTime(time: Long) = sdf.format(time)

/**
 * 是否是正确的手机格式
 */
fun isMobile(mobile: String): Boolean {
    val pattern = Pattern.compile(REGEX_MOBILE)
    return pattern.matcher(mobile).matches()
}

/**
 * 隐藏手机号
 */
fun maskPhoneNumber(mobile: String): String {
    // Indices 3 to 6 are hidden, so 13812345678 becomes 138****5678; any other length gives eleven
    // asterisks.
    return if (mobile.length != 11) "***********" else mobile.replaceRange(IntRange(3, 6), "****").toString()
}
