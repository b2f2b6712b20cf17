/*
 * A latitude and longitude pair, both defaulting to zero.
 */
package so.dian.powerblue.vo

data class Poi(
    var lat: Double = 0.0,
    var lng: Double = 0.0
)
