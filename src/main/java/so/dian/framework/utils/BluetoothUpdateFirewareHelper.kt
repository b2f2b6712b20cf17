/*
 * Runs a firmware upgrade of a Bluetooth device and reports each stage to a web page through the
 * JS handler "onUpdateFireware". updateFireware starts the chain. It asks the server for the
 * device's Bluetooth info, and writeDataAndGetVersion then connects by mac to write the sync
 * command. getUpdateDeviceVersion fetches the package description, and downloadFireware downloads
 * the package. getUpdateBytes cuts the package into 20-byte frames, and after the transfer the
 * helper waits and checks the version. Device number, mac, commands, version and the isWaiting
 * flag are shared between stages. Every subscription goes into subs, which clear() disposes when a
 * success or failure is reported.
 */
package so.dian.framework.utils

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log

import com.alibaba.fastjson.JSONObject
import com.clj.fastble.utils.HexUtil
import com.javalong.rr.api.RetrofitHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32

import okhttp3.ResponseBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

import so.dian.common.utils.HexUtils
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.ble.OnBluetoothNotifyListener
import so.dian.framework.web.VideoEnabledWebView

class BluetoothUpdateFirewareHelper {
    val STATE_READ_PACKAGE = 1//读取升级包内容
    val STATE_TRANSFER = 2//开始传输升级包,显示进度
    val STATE_WAIT_DEVICE = 3//传输完毕,等待设备启动
    val STATE_STOP_TRANSFER = 4//停止传输
    val STATE_SUCCESS = 5//升级成功
    val STATE_FAIL = 6//升级失败

    /**
     * Filled by downloadFireware from the package's "version"; every report sent to the page
     * carries it and holds null until then.
     */
    var newVersion: String? = null
    /**
     * checkUpdateVersion dereferences this with !!, so updateFireware must have run on this helper
     * first.
     */
    var mDeviceNo: String? = null
    var syncCMD: JSONObject? = null
    var timeCMD: JSONObject? = null
    var upgradeCMD: JSONObject? = null
    /**
     * scanMacAndConnect and the time and upgrade command writers address the device by this value,
     * so it must be set before writeDataAndGetVersion runs.
     */
    var mac = ""
    /**
     * Once true, callJsBridge drops every report; nothing shown here sets it back to false.
     */
    var isWaiting: Boolean = false
    /**
     * Holds every network, timer and main-thread subscription of one upgrade so that clear() can
     * cancel them together.
     */
    var subs = CompositeDisposable()
    val CALL_HANDLE_NAME = "onUpdateFireware"

    init {
        // The API interface is registered once per helper, before any getApi call below asks for
        // it.
        RetrofitHelper.getInstance().registerApi(BluetoothUpdateApi::class.java)
    }

    fun updateFireware(deviceNo: String, webView: VideoEnabledWebView) {
        this.mDeviceNo = deviceNo
        subs.add(
            RetrofitHelper.getInstance().getApi(BluetoothUpdateApi::class.java).getBlueToothInfo(
                deviceNo
            )
                .subscribe(BlueToothInfoConsumer(this, webView), Consumer {
                    callJsBridge(webView, STATE_FAIL, it.message)
                })
        )
    }

    /**
     * 1.写入同步指令
     * 2.写入时间指令
     * 3.执行蓝牙升级指令
     */
    /**
     * 写入同步指令
     */
    internal fun writeDataAndGetVersion(
        webView: VideoEnabledWebView,
        listener: OnBluetoothNotifyListener
    ) {
        val syncCMDStr: String? = syncCMD?.getString("bluetoothCmdEncrypt")
        val syncCMDTypeStr: Int? = syncCMD?.getIntValue("bluetoothCmdType")
        // fastjson's getIntValue returns 0 for a missing key, so the type is null only when
        // syncCMD itself is null; a missing command string is what usually triggers this.
        if (syncCMDStr == null || syncCMDTypeStr == null) {
            callJsBridge(webView, STATE_FAIL, "蓝牙写入参数错误")
            return
        }
        BluetoothManager.getInstance()
            .scanMacAndConnect(mac, SyncCmdGattCallback(this,webView,syncCMDStr,syncCMDTypeStr,listener))
    }

    internal fun getUpdateDeviceVersion(
        deviceNo: String,
        encryptData: String,
        webView: VideoEnabledWebView
    ) {
        subs.add(
            RetrofitHelper.getInstance().getApi(BluetoothUpdateApi::class.java).getUpdateDeviceVersion(
                deviceNo, encryptData
            ).subscribe(Consumer(
                { jsonObject ->
                    callJsBridge(webView, STATE_READ_PACKAGE, null)
                    // The "upGrade" object must carry "url" and "version", which downloadFireware
                    // reads.
                    downloadFireware(jsonObject.getJSONObject("upGrade"), webView)
                }
            ), Consumer {
                callJsBridge(webView, STATE_FAIL, it.message)
            }))
    }

    fun downloadFireware(jsonObj: JSONObject, webView: VideoEnabledWebView) {
        val url = jsonObj.getString("url")
        // Stored before the download starts, so even a failed download report carries the target
        // version.
        newVersion = jsonObj.getString("version")
        subs.add(
            RetrofitHelper.getInstance().getApi(BluetoothUpdateApi::class.java).download(
                url
            ).subscribe(DownloadFirewareConsumer(this, webView), Consumer {
                callJsBridge(webView, STATE_FAIL, it.message)
            }))
    }

    internal fun waitDeviceOpenAndCheckVersion(webView: VideoEnabledWebView) {
        callJsBridge(webView, STATE_WAIT_DEVICE, null)

        // The flag is set through the main-thread queue behind the STATE_WAIT_DEVICE report posted
        // just above, so that report still reaches the page and only later ones are dropped.
        subs.add(Observable.just(0).observeOn(AndroidSchedulers.mainThread()).subscribe {
            isWaiting = true
        })
        // After 10 seconds, ReconnectAfterUpgradeConsumer continues on the main thread with this
        // helper and web view.
        subs.add(
            Observable.timer(10, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(ReconnectAfterUpgradeConsumer(this,webView))
        )
    }

    internal fun checkUpdateVersion(encryptData: String, webView: VideoEnabledWebView) {
        // This uses the same endpoint as getUpdateDeviceVersion, but any successful response
        // counts as success; the returned JSON is not inspected.
        subs.add(
            RetrofitHelper.getInstance().getApi(BluetoothUpdateApi::class.java).getUpdateDeviceVersion(
                mDeviceNo!!, encryptData
            ).subscribe(Consumer(
                { jsonObject ->
                    callJsBridge(webView, STATE_SUCCESS, null)
                }
            ), Consumer {
                callJsBridge(webView, STATE_FAIL, it.message)
            }))
    }

    fun callJsBridge(webView: VideoEnabledWebView, state: Int, info: String?) {
        Log.e("BluetoothManager", "state:$state info:$info")
        // Reports are posted to the main thread and reach the page in the order they were posted.
        subs.add(Observable.just(0).observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (isWaiting) {
                return@subscribe
            }
            val jsonObject = JSONObject()
            jsonObject.put("success", true)
            jsonObject.put("state", state)
            jsonObject.put("version", newVersion)
            if (!TextUtils.isEmpty(info)) {
                jsonObject.put("info", info)
            }
            // Terminal states tear down the connection and subscriptions first; the rest of this
            // block still runs, so the page always gets the final report.
            if (state == STATE_FAIL || state == STATE_SUCCESS) {
                clear()
            }
            webView.callHandler(CALL_HANDLE_NAME, jsonObject.toJSONString(),null)
        })
    }

    @Suppress("UNREACHABLE_CODE")
    internal fun getUpdateBytes(context: Context, buff: ByteArray): Array<ByteArray>? {
        try {
            if (false) throw IOException()
            val fileSize = buff.size//文件大小
            val oCRC32 = CRC32()
            oCRC32.update(buff)
            Log.e("TEST", Integer.toHexString(oCRC32.value.toInt()))
            Log.e("TEST", Integer.toHexString(oCRC32.value.toInt().inv()))

            HexUtils.bytesToHexString(buff)
            // 头包: 2字节 0 + 4字节 CRC + 4字节文件大小 + 10字节 0
            val header =
                "0000" + String.format("%08x", oCRC32.value.toInt()) + HexUtils.int2HexStringWithZero(fileSize, 8) + "00000000000000000000"
            // One 20-byte header frame, one frame per full or partial 16-byte block, plus one
            // more; e.g. 40 bytes gives 40/16+2 = 4 frames: header, bytes 0–15, 16–31, and 32–39.
            val sendCounts = fileSize / 16 + 2

            Log.e("TEST", header)
            val array = Array(sendCounts) { ByteArray(20) }
            val headerByte = HexUtil.hexStringToBytes(header)
            array[0] = headerByte
            for (i in 1 until sendCounts) {
                // In the last frame, zero hex digits pad the data to 16 bytes; e.g. 40 bytes
                // leaves 8 data bytes and (16-8)*2 = 16 zero digits. For a size that is a multiple
                // of 16 (e.g. 32), the range is empty and all 16 data bytes are zero.
                if (i == sendCounts - 1) {
                    val sb = StringBuilder(HexUtils.int2HexStringWithZero(i, 4))
                        .append(
                            HexUtil.encodeHex(
                                buff.copyOfRange(
                                    (i - 1) * 16,
                                    fileSize
                                ), true
                            )
                        )
                        .append(HexUtils.int2HexStringWithZero(0, (16 - fileSize % 16) * 2))
                        .append("0000")
                    Log.e("TEST", sb.toString())
                    val byteArray = HexUtil.hexStringToBytes(sb.toString())
                    array[i] = byteArray
                } else {
                    // Each middle frame is a 2-byte index (4 hex digits, starting at 1), 16
                    // package bytes from offset (i-1)*16, and 2 zero bytes.
                    val sb = StringBuilder(HexUtils.int2HexStringWithZero(i, 4)).append(
                        HexUtil.encodeHex(
                            buff.copyOfRange(
                                (i - 1) * 16,
                                i * 16
                            ), true
                        )
                    )
                        .append("0000")
                    Log.e("TEST", sb.toString())
                    val byteArray = HexUtil.hexStringToBytes(sb.toString())
                    array[i] = byteArray
                }
            }
            return array
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    fun clear() {
        // Bluetooth LE connections exist only from API 18, so older devices skip the close.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager.getInstance().closeConnectAndRemoveListener()
        }
        if (!subs.isDisposed) {
            subs.dispose()
        }
        // A disposed CompositeDisposable disposes anything added later, so a fresh one lets the
        // helper run another upgrade.
        subs = CompositeDisposable()
    }

    interface BluetoothUpdateApi {
        @FormUrlEncoded
        @POST("2.0/device/getBlueToothInfo")
        fun getBlueToothInfo(@Field("deviceNo") deviceNo: String): Observable<JSONObject>

        @FormUrlEncoded
        @POST("2.0/device/getUpdateDeviceVersion")
        fun getUpdateDeviceVersion(
            @Field("deviceNo") deviceNo: String,
            @Field("encryptData") encryptData: String?
        ): Observable<JSONObject>

        @Streaming
        @GET
        fun download(@Url url: String): Observable<ResponseBody>
    }
}
