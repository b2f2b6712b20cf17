/*
 * A filter entry with selection flags that can hold nested sub-entries of the same type.
 */
package so.dian.powerblue.vo

class FilterItem {
    var code: Int? = null
    var name: String? = null
    var isSelected: Boolean = false
    var isChecked: Boolean = false
    var subTabs: List<FilterItem>? = null
}
