/*
 * On each tick it clears the helper's waiting flag, then scans for the device by the helper's mac
 * and connects. ReconnectAfterUpgradeCallback handles the rest.
 */
package so.dian.framework.utils

import io.reactivex.functions.Consumer
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.web.VideoEnabledWebView

        internal class ReconnectAfterUpgradeConsumer(internal val helper: BluetoothUpdateFirewareHelper, internal val webView: VideoEnabledWebView) : Consumer<Long> {
            @Throws(Exception::class)
            override fun accept(tick: Long?) {
                helper.isWaiting = false

                BluetoothManager.getInstance()
                    .scanMacAndConnect(helper.mac, ReconnectAfterUpgradeCallback(this))
            }
        }
