/*
 * Holds one promotion's name, images, link, tip text and price as nullable strings.
 */
package so.dian.powerblue.vo

class Promotion {

    var name: String? = null
    var promotionImg: String? = null
    var bannerPic: String? = null
    var linkUrl: String? = null
    var tips: String? = null
    var price: String? = null

}
