/*
 * Open user profile response with membership, device and time fields; mobile starts empty and
 * growGrade starts at 1.
 */
package so.dian.powerblue.vo

open class UserInfoResp {
    var userId: String? = null
    var mobile: String = ""
    var nick: String? = null
    var isMember: Boolean=false//是否是会员
    var memberType:Int=0
    var deviceNo: String? = null
    var budge: Int = 0
    var picUrl: String? = null
    var startTime: Long =0
    var endTime: Long =0//结束时间
    var currentTime: Long =0//查询时间
    var growGrade: Int=1
}
