/*
 * Stores the device parameters from a JSON answer on the shared firmware helper, then has the
 * helper write to the device and read its version, handing the device's reply to
 * DeviceVersionListener.
 */
package so.dian.framework.utils

import com.alibaba.fastjson.JSONObject
import io.reactivex.functions.Consumer
import so.dian.framework.web.VideoEnabledWebView

                internal class BlueToothInfoConsumer(internal val helper: BluetoothUpdateFirewareHelper, internal val webView: VideoEnabledWebView) : Consumer<JSONObject> {
                    @Throws(Exception::class)
                    override fun accept(jsonObject: JSONObject) {
                        helper.mac = jsonObject.getString("mac")
                        helper.syncCMD = jsonObject.getJSONObject("syncCMD")
                        helper.timeCMD = jsonObject.getJSONObject("timeCMD")
                        helper.upgradeCMD = jsonObject.getJSONObject("upgradeCMD")
                        // Passing this consumer lets the listener reach the same helper and web
                        // view.
                        helper.writeDataAndGetVersion(webView, DeviceVersionListener(this))
                    }
                }
