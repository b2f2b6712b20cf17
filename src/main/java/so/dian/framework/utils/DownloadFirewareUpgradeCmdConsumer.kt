package so.dian.framework.utils

import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

import so.dian.framework.ble.BluetoothManager

class DownloadFirewareUpgradeCmdConsumer(
    private val outer: DownloadFirewareConsumer,
    private val upgradeCmd: Ref.ObjectRef<String>,
    private val upgradeCmdType: Ref.ObjectRef<Int>
) : Consumer<Long> {
    override fun accept(l: Long?) {
        BluetoothManager.getInstance().writeDeivice(
            outer.helper.mac,
            upgradeCmd.element,
            upgradeCmdType.element,
            null
        )
    }
}
