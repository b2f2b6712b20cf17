/*
 * Groups CityInfo records into localCity, hotCitys and cityLists, each null until set.
 */
package so.dian.powerblue.vo

class CityList {
    var localCity: CityInfo? = null
    var hotCitys: List<CityInfo>? = null
    var cityLists: List<CityInfo>? = null
}
