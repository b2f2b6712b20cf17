/*
 * Serializable pricing info. Free time is in minutes, and every value arrives as a nullable
 * string.
 */
package so.dian.powerblue.vo

import java.io.Serializable

class PriceInfo : Serializable {
    /**
     * 原价
     */
    var originPrice: String? = null
    /**
     * 现价
     */
    var currentPrice: String? = null
    /**
     * 免费时长 单位：分钟
     */
    var freeTime: String? = null
    /**
     * 当天租借上限
     */
    var dayLimit: String? = null
    /**
     * 总租借上线
     */
    var totalLimit: String? = null
}
