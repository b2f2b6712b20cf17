package so.dian.powerblue.vo

import so.dian.framework.wechat.PayMap

class OrderResp {
  var orderNo = ""
  var payMap: PayMap? = null
  var alipayUrl = ""
  var isZeropay = false //是否为0元支付订单
  var xiaodianPay = ""// 专门用于 0元送的零钱支付
  var payType = 0//支付类型 0：免费租借 1：微信 2：支付宝 3：押金抵扣 4：钱包自动使用  5：押金免费租借 6：押金补欠款 7：线上小店
}
