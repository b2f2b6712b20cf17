/*
 * Response body of checkUpdate, carrying version details and a url.
 */
package so.dian.framework.bean

class UpdateInfo {

    var version: String? = null
    var message: String? = null
    var type: Int = 0
    var versionNumber: Int = 0
    var url: String? = null

}
