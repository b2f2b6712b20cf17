/*
 * After EnableNotifyConsumer has enabled notifications, this writes the callback's command to the
 * helper's mac. The device's reply or error goes to the callback's listener.
 */
package so.dian.framework.utils

import io.reactivex.functions.Consumer
import so.dian.framework.ble.BluetoothManager

        internal class SyncCmdWriteConsumer(private val parent: SyncCmdGattCallback) : Consumer<Long> {
            @Throws(Exception::class)
            override fun accept(tick: Long?) {
                // 待通知开启后再写
                BluetoothManager.getInstance().writeDeivice(parent.helper.mac, parent.cmd!!, parent.cmdType!!, parent.listener)
            }
        }
