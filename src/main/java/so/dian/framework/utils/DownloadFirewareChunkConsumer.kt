package so.dian.framework.utils

import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

import so.dian.framework.ble.BluetoothManager

class DownloadFirewareChunkConsumer(
    private val outer: DownloadFirewareConsumer,
    private val arr: Ref.ObjectRef<Array<ByteArray>>,
    private val index:Int
) : Consumer<Long> {
    override fun accept(l: Long?) {
        BluetoothManager.getInstance().writeUpdateCmdToDeivice(arr.element!![index])
        outer.helper.callJsBridgecallJsBridge(outer.webView, outer.helper.STATE_2, String.format("%.1f", index / arr.element!!.size.toFloat() * 100))
        if (index == arr.element!!.size - 1)
            outer.helper.waitDeviceOpenAndCheckVersion(outer.webView)
    }
}
