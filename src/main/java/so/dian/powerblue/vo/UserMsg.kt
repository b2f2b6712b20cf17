package so.dian.powerblue.vo

import kotlin.jvm.JvmField

/**
 * User message record whose type and status integers are matched against the companion constants.
 */
class UserMsg {

    var msgId: String? = null
    var content: String? = null
    var createTime: String? = null
    var type: Int = 0
    var status: Int = 0
    var url: String? = null
    var title: String? = null

    companion object {

        /**
         * JvmField exposes these to Java as static fields; the ones declared var can still be
         * reassigned at runtime.
         */
        @JvmField
        val TYPE_UNKNOWN = 0
        @JvmField
        var TYPE_PAY = 1
        @JvmField
        var TYPE_REFUND = 2
        @JvmField
        var TYPE_ACTIVE = 3

        @JvmField
        val STATUS_UNREAD = 0
        @JvmField
        var STATUS_READED = 1
    }
}
