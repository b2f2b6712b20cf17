/*
 * Holds a nullable Int id and nullable text, both unset by default.
 */
package so.dian.powerblue.vo

class FeedbackText {
    var id: Int? = null
    var text: String? = null
}
