/*
 * Turns on device notifications through the BluetoothManager singleton and ignores the tick.
 * SyncCmdGattCallback runs it one second before the command write.
 */
package so.dian.framework.utils

import io.reactivex.functions.Consumer
import so.dian.framework.ble.BluetoothManager

        internal object EnableNotifyConsumer : Consumer<Long> {
            @Throws(Exception::class)
            override fun accept(tick: Long?) {
                // 首先开启通知
                BluetoothManager.getInstance().enableNotfiy()
            }
        }
