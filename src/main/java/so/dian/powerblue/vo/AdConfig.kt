/*
 * Internal holder pairing a picture string with a url string.
 */
package so.dian.powerblue.vo

internal class AdConfig {
    var pic: String = ""
    var url: String = ""
}
