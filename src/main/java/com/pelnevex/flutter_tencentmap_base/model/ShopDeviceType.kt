/*
 * Integer flags that choose which kinds of shop devices the map shows.
 */
package com.pelnevex.flutter_tencentmap_base.model

object ShopDeviceType {
    //设置商家设备类型的标记：1：地图只显示台式机柜的商家，2：只显示快充的商家，3：显示台式机柜 和 充电宝机柜的商家
    val MAP_DESKTOP_DEVICE_IN_SHOP = 1
    val MAP_POWERBANK_DEVICE_IN_SHOP = 2
    val MAP_ALL_DEVICE_IN_SHOP = 3
}
