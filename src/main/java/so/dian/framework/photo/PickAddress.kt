/*
 * Wraps a picked position as {"success": true, "data": pos}, serializes it with fastjson and
 * passes it to the bridge callback; a null callback makes callback do nothing.
 */
package so.dian.framework.photo

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.CallBackFunction

import so.dian.framework.bean.PositionOutDO

class PickAddress(private val mImageUploadingCallback: CallBackFunction?) {
    fun callback(pos: PositionOutDO) {
        if (mImageUploadingCallback != null) {
            val json = JSONObject()
            json["success"] = true
            json["data"] = pos
            mImageUploadingCallback.onCallBack(JSON.toJSONString(json))
        }
    }
}
