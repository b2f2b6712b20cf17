/*
 * Data class for a place with title, address, location and selection flag.
 */
package so.dian.powerblue.vo

data class PoiInfo(
    var title: String = "",
    var address: String = "",
    var location: Poi = Poi(),
    var selected: Boolean = false
)
