package so.dian.powerblue.vo

import java.io.Serializable

/**
 * @desc 借用信息
 */
class LoanInfo : Serializable {
        /**
         * 借用须知
         */
       var tips: List<String>?= null

        /**
         * 原价
         */
       var originalPrice: String = ""

        /**
         * 限时活动提示
         */
       var promotionTips: String = ""

        /**
         * 当前价格
         */
       var currentPrice: String = ""
}
