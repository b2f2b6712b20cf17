/*
 * Groups the shops that can share one power bank, along with the station location. equalShopId
 * tests whether an id belongs to the list. equals matches another MultiShop that has the same shop
 * ids in the same order, or a Shop whose id is in the list.
 */
package so.dian.powerblue.vo

import com.tencent.tencentmap.mapsdk.maps.model.LatLng

/**
 * 可多个门店公用一个充电宝
 * 逻辑说明：
 * 1.如果bs当前有充电宝，则shopList中会包含此门店，而且shopList里必定只有一个门店。
 * 2.只要shopList里包含了若干家门店，那么，这若干家门店，则可以互相还充电宝。
 */
class MultiShop {

  var latLng: LatLng? = null//bs位置
  var shopList: List<Shop>? = null//可下单门店列表

  /**
   * 判断到底是否是shopList中的门店
   */
  fun equalShopId(id: String): Boolean {
    // A null or empty list matches nothing.
    if (shopList == null || shopList!!.size == 0) return false
    shopList!!.forEach {
      // Shops with a null id never match.
      if (it != null && it.id != null && it.id == id) {
        return true
      }
    }
    return false
  }

  /**
   * 可判断 this == shopList的equals或者
   * this == shop的equals
   */
  override fun equals(other: Any?): Boolean {
    if (other == null) {
      return false
    }

    if (other is MultiShop) {
      val shopListA = shopList
      val shopListB: List<Shop>? = other.shopList
      if (shopListA != null && shopListB != null) {
        val sizeA = shopListA.size
        val sizeB = shopListB.size
        if (sizeA != sizeB) {
          return false
        }
        // Order matters: ids [a,b] against [b,a] fail at index 0. Any null item or null id also
        // makes the result false.
        for (index in 0 until sizeA) {
          val itemA = shopListA[index]
          val itemB = shopListB[index]
          if (itemA == null || itemB == null) {
            return false
          }
          if (itemA.id == null || itemB.id == null) {
            return false
          }
          if (shopListA[index].id != shopListB[index].id) {
            return false
          }
        }
      }
      // Reached when every id matched or a list is null. The result is true only if both lists are
      // null or both are present.
      return (shopListA == null) == (shopListB == null)
    } else if (other is Shop) {
      val shopListA = shopList
      if (shopListA != null && shopListA.size != 0) {
        val sizeA = shopListA.size
        for (index in 0 until sizeA) {
          if (other.id == shopListA[index].id) {
            return true
          }
        }
      }
      return false
    }
    return false
  }

}
