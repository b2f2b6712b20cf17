/*
 * Serializable pair of a reason description and its code, both nullable.
 */
package so.dian.powerblue.vo

import java.io.Serializable

class ReasonInfo : Serializable {
    var reasonDesc: String? = null
    var code: String? = null
}
