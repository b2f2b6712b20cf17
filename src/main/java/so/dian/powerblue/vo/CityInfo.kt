/*
 * Mutable city record; code, initialPy and name all start as null.
 */
package so.dian.powerblue.vo

class CityInfo {
    var code : String? = null
    var initialPy : String? = null
    var name:String? = null
}
