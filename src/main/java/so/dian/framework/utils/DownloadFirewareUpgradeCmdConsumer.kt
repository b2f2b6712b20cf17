/*
 * On its tick, writes the upgrade command and its type to the device at the helper's current mac,
 * passing no listener. Unlike the time command, it takes a Long timer tick.
 */
package so.dian.framework.utils

import io.reactivex.functions.Consumer


import so.dian.framework.ble.BluetoothManager

class DownloadFirewareUpgradeCmdConsumer(
    private val outer: DownloadFirewareConsumer,
    private val upgradeCmd: String,
    private val upgradeCmdType: Int
) : Consumer<Long> {
    override fun accept(tick: Long?) {
        BluetoothManager.getInstance().writeDeivice(
            outer.helper.mac,
            upgradeCmd,
            upgradeCmdType,
            null
        )
    }
}
