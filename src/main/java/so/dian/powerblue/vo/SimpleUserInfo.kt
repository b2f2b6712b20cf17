/*
 * Serializable nickname and avatar URL pair, both nullable and unset by default.
 */
package so.dian.powerblue.vo

import java.io.Serializable

class SimpleUserInfo : Serializable {
    var nick: String? = null
    var avatarUrl: String? = null
}
