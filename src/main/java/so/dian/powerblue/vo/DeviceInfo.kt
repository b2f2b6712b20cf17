/*
 * Serializable snapshot of one device and its rental context, with mutable fields only. Strings
 * default to empty, numbers to 0 and flags to false, while nested objects and lists start as null.
 * The companion holds the integer codes that the owner and status fields use, plus a 0–15 set of
 * box and desktop state codes; nothing here checks or links them.
 */
package so.dian.powerblue.vo

import java.io.Serializable

class DeviceInfo : Serializable {
    var deviceType: Int = 0//设备类型
    var slot: Int = 0
    /**
     * Values line up with STATUS_AVAILABLE (0) and STATUS_CHARGING (1) in the companion.
     */
    var status: Int = 0 //0 可用, 1 充电中
    var rates//中文描述
            : String = ""
    var shopPic: String = ""
    var shopAddress: String = ""
    var price: String = ""//价格
    var time //时长
            : String = ""
    var deviceNo: String = ""
    var cmdType: Int = 0 //命令类型
    var orderType: String = "" //设备类型
    var shopName: String = ""
    var devicePic: String = ""
    var shopMobile: String = ""
    /**
     * Matches OWNER_OTHER (0) and OWNER_MINE (1) below.
     */
    var owner //0 别人 1 我自己
            : Int = 0
    /**
     * These Long timestamps default to 0, so an unset time reads as 0 rather than null.
     */
    var currentTime: Long = 0//当前系统时间戳
    var startTime: Long = 0//开始租借/归还时的系统时间戳
    var endTime: Long = 0 //结束租借/归还时的系统时间戳
    var gapTime: Long = 0
    var type//租借或归还
            : String = ""
    var walletAmount: String//当前钱包余额
            = ""
    var promotionIcon//活动图标
            : String = ""


    var promotionPrice//活动标题
            : String = ""

    var promotionTips//活动描述
            : String = ""

    var shopId: String = ""

    var mac: String = ""    //设备mac地址

    var cmd: String = ""    //连接设备使用的命令

    /**
     * This list and the nested objects below are null, not empty, when unset.
     */
    var sku: List<SkuInfo>? = null //电插的商品列表

    var memberPrice: String = ""  //会员价

    var memberModelCardFree: String = ""   //跟着会员走免卡后价格

    var memberModelFree: String = ""        //会员免费时长

    var memberPayAmount: String = ""   // 支付金额

    var memberModelDesc : String = "" //蓝卡会员提示

    var memberModelId : Int = 0 //蓝卡会员标识

    var isMember//是否为会员
            : Boolean = false

     var useCouponNum: Int = 0

    var freeTimeTitle: String = ""

    var needPay: Boolean = false //订单是否需要支付

    var loanInfo: LoanInfo? = null //借出信息

    var currentUserInfo: SimpleUserInfo? = null //当前使用者信息

    var payUser: PayUser? = null //支付用户信息

    var depositInfo: DepositInfo? = null //押金信息

    var payways: List<Payway>? = null

    var action: Int = 0


    companion object {

        @JvmField
        val OWNER_OTHER = 0//0别人
        @JvmField
        var OWNER_MINE = 1//1我自己

        /**
         * The state codes run 0 through 15 with no gaps or repeats, so each number names one
         * state.
         */
        @JvmField
        val BOX_ORDER_UNEXPECTED: Int = 0 //异常数据
        @JvmField
        var BOX_ORDER_NEED_CHARGE_DEPOSIT: Int = 1 //需充押金
        @JvmField
        var BOX_ORDER_NEED_PAY_DEPT: Int = 2 //欠费补缴
        @JvmField
        var BOX_ORDER_LOAN_AVAILABLE : Int = 3 //可借走
        @JvmField
        var BOX_ORDER_LOAN_BY_CURRENT_USER: Int = 4 //正在使用
        @JvmField
        var BOX_ORDER_LOAN_BY_OTHER_USER: Int = 5 //别人在使用
        @JvmField
        var BOX_ORDER_WAIT_OPEN: Int = 6 //待提取租借
        @JvmField
        var BOX_ORDER_WAIT_TAKE: Int = 7 //待提取归还
        @JvmField
        var BOX_ORDER_IN_USE: Int = 8 //租借中
        @JvmField
        var BOX_ORDER_CANCEL: Int = 9 //租借取消
        @JvmField
        var BOX_ORDER_NEED_PAY_ORDER = 10 //待支付
        @JvmField
        var POWERBANK_CAN_LOAN: Int = 11 // 充电宝可以租借

        @JvmField
        var BOX_USEED_WAITING: Int = 12 // 格子使用中

        @JvmField
        var DESKTOP_OPENING: Int = 13 // 电插正在开启

        @JvmField
        var DESKTOP_OPEN_SUCCESS: Int = 14 //电插开启成功

        @JvmField
        var BOX_LOCK_FAILURE: Int = 15 //扣锁失败


        val STATUS_AVAILABLE = 0 //可用
        var STATUS_CHARGING = 1 //使用中
            private set
    }
}
