package so.dian.framework.utils

import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

import so.dian.framework.ble.BluetoothManager

class DownloadFirewareTimeCmdConsumer(
    private val outer: DownloadFirewareConsumer,
    private val timeCmd: Ref.ObjectRef<String>,
    private val timeCmdType: Ref.ObjectRef<Int>
) : Consumer<Int> {
    override fun accept(integer: Int?) {
        BluetoothManager.getInstance().writeDeivice(
            outer.helper.mac,
            timeCmd.element,
            timeCmdType.element,
            null
        )
    }
}
