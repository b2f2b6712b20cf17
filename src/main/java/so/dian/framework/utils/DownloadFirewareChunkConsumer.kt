/*
 * Handles one timer tick per frame. It writes frame index to the device and reports progress as
 * index/size percent (frame 3 of 4 gives "75.0"). After the last frame it starts the wait for the
 * device.
 */
package so.dian.framework.utils

import io.reactivex.functions.Consumer


import so.dian.framework.ble.BluetoothManager

class DownloadFirewareChunkConsumer(
    private val outer: DownloadFirewareConsumer,
    private val arr: Array<ByteArray>,
    private val index:Int
) : Consumer<Long> {
    override fun accept(tick: Long?) {
        BluetoothManager.getInstance().writeUpdateCmdToDeivice(arr[index])
        outer.helper.callJsBridge(outer.webView, outer.helper.STATE_TRANSFER, String.format("%.1f", index / arr.size.toFloat() * 100))
        if (index == arr.size - 1)
            outer.helper.waitDeviceOpenAndCheckVersion(outer.webView)
    }
}
