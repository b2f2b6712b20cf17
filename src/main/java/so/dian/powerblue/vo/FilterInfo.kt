/*
 * Filter group: code and name, sub-tab flag (false by default), nullable FilterItem values.
 */
package so.dian.powerblue.vo

class FilterInfo {
    var code: String? = null
    var name: String? = null
    var isHasSubTabs: Boolean = false
    var values: List<FilterItem>? = null
}
