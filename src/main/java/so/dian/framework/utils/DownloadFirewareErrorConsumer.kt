/*
 * Turns a transfer error into a STATE_FAIL report that prefixes the error message, using the
 * owning consumer's helper and web view.
 */
package so.dian.framework.utils

import io.reactivex.functions.Consumer

class DownloadFirewareErrorConsumer(
    private val outer: DownloadFirewareConsumer
) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        outer.helper.run {
            callJsBridge(outer.webView, STATE_FAIL, "蓝牙传输升级包失败:" + t.message)
        }
    }
}
