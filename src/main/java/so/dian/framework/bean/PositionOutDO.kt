package so.dian.framework.bean

import java.io.Serializable

/**
 *        Description: 百度地图 输出对象
 */
class PositionOutDO : Serializable {
    //* 	原始gps纬度坐标
    var latitude: Double = 0.toDouble()
    //* 	原始gps经度坐标
    var longitude: Double = 0.toDouble()
    //* 	自动定位的城市区号
    var cityCode: Int = 0
    //* 	转换后的百度经度地址
    var bdLongitude: Double = 0.toDouble()
    //* 	转换后的百度纬度地址
    var bdLatitude: Double = 0.toDouble()
    //* 名称
    var name: String = ""
    //* 地址
    var address: String = ""
    //* 所在区域
    var district: String = ""
}
