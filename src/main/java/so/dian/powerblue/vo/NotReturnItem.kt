/*
 * Serializable option holding display text and a numeric type id.
 */
package so.dian.powerblue.vo

import java.io.Serializable

class NotReturnItem : Serializable {
    /**
     * 显示文案
     */
    var text: String? = null
    /**
     * 类型id
     */
    var id = 0
}
