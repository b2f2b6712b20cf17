/*
 * On its tick, writes the time command string and its type to the device at the helper's mac
 * address. No listener is passed, so nothing here follows up on the write.
 */
package so.dian.framework.utils

import io.reactivex.functions.Consumer


import so.dian.framework.ble.BluetoothManager

class DownloadFirewareTimeCmdConsumer(
    private val outer: DownloadFirewareConsumer,
    private val timeCmd: String,
    private val timeCmdType: Int
) : Consumer<Int> {
    override fun accept(tick: Int?) {
        BluetoothManager.getInstance().writeDeivice(
            outer.helper.mac,
            timeCmd,
            timeCmdType,
            null
        )
    }
}
