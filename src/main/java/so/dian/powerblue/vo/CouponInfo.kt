package so.dian.powerblue.vo

import java.io.Serializable

class CouponInfo : Serializable {
    var id: String = ""      //优惠券id
    var couponCaseId: String = ""         //券实例ID
    var activityCode: String = ""         //活动ID
    var activityName: String = ""        // 活动标题
    var couponName: String = ""          // 优惠券名称
    var amount: String = ""              //优惠券金额
    var minimumLimit: Int = 0         //最低门槛
    var startTimems: Long = 0          //生效开始时间
    var endTimems: Long = 0            //生效结束时间
    var deviceType: Int = 0           //设备类型
    var scope: String = ""
    var canUse: Int = 0      // 状态

    companion object {
        //券状态
        const val STATE_CANT_USE = 0   //不可用
        const val STATE_VALID = 1   //可用
        const val STATE_EXPIRED = 2   //已过期
        const val STATE_USED = 3   //已使用
    }

}
