/*
 * Once the firmware body has downloaded, this schedules the upgrade on the main thread in three
 * timed steps. The time command goes right away, the upgrade command after 2 s, then each upgrade
 * chunk. Every subscription is added to the helper's subs.
 */
package so.dian.framework.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import so.dian.framework.web.VideoEnabledWebView

                class DownloadFirewareConsumer internal constructor(internal val helper: BluetoothUpdateFirewareHelper, internal val webView: VideoEnabledWebView) : Consumer<ResponseBody> {
                    override fun accept(body: ResponseBody) {

                        val cmd = helper.timeCMD?.getString("bluetoothCmdEncrypt")
                        val cmdType = helper.timeCMD?.getIntValue("bluetoothCmdType")
                        // A missing timeCMD field aborts before anything is scheduled.
                        if (cmd == null || cmdType == null) {
                            helper.callJsBridge(webView, helper.STATE_FAIL, "蓝牙写入参数错误")
                            return
                        }
                        // 第一步发送同步时间
                        helper.subs.add(Observable.just(0)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(DownloadFirewareTimeCmdConsumer(this, cmd, cmdType)))

                        val cmd2 = helper.upgradeCMD?.getString("bluetoothCmdEncrypt")
                        val cmdType2 = helper.upgradeCMD?.getIntValue("bluetoothCmdType")
                        // By this point the time command is already scheduled, so a missing
                        // upgrade field stops only the later steps.
                        if (cmd2 == null || cmdType2 == null) {
                            helper.callJsBridge(webView, helper.STATE_FAIL, "蓝牙写入参数错误")
                            return
                        }
                        // 第二步延时发送升级
                        helper.subs.add(Observable.timer(2, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(DownloadFirewareUpgradeCmdConsumer(this, cmd2, cmdType2)))

                        // Throws when getUpdateBytes returns null, after the first two steps are
                        // already scheduled.
                        val bytes = helper.getUpdateBytes(webView.context, body.bytes())!!
                        // 第三步发送升级包
                        bytes.indices.forEach { i ->
                            helper.subs.add(
                                Observable.timer((110 + i) * 30L, TimeUnit.MILLISECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                        DownloadFirewareChunkConsumer(this, bytes, i),
                                        DownloadFirewareErrorConsumer(this)))
                        }
                    }
                }
