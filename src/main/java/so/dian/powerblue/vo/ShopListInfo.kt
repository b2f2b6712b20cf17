/*
 * Groups a city's shop list with its filters; id starts at 1.
 */
package so.dian.powerblue.vo

class ShopListInfo {

    var id = 1
    var filters: List<FilterInfo>?=null
    var shops: List<Shop>?=null
    var cityCode: String? = null
    var cityName: String? = null

}
