/*
 * Keeps one shared wrapper around a fastble BleManager that connects to a device by MAC, writes
 * commands, subscribes to notifications and reassembles multi-packet replies. Every command packet
 * is 20 bytes. The first packet carries index 0, the command type, the payload length and up to 17
 * payload bytes. Each continuation packet carries its index byte and up to 19 bytes.
 * checkNotifyComplete reads the same layout back out of bufNotifyList and passes Base64 text to
 * currentListener. init must run first, because bleManager is lateinit and handler stays null
 * until then.
 */
package so.dian.framework.ble

import android.annotation.TargetApi
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Build
import android.os.Handler
import android.support.annotation.RequiresApi
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.clj.fastble.BleManager
import com.clj.fastble.conn.BleCharacterCallback
import com.clj.fastble.conn.BleGattCallback
import com.clj.fastble.exception.BleException
import io.reactivex.disposables.CompositeDisposable
import java.io.IOException
import java.util.Arrays
import java.util.zip.CRC32
import kotlin.jvm.JvmStatic
import so.dian.common.utils.HexUtils
import so.dian.common.utils.ListUtils

class BluetoothManager {
    lateinit var mContext: Context
    private var compositeDisposable: CompositeDisposable? = null
    internal var listeners: MutableList<OnBluetoothNotifyListener>? = null
    /**
     * Holds raw notification packets in arrival order; checkNotifyComplete treats element 0 as the
     * header packet and each later element as the next continuation packet.
     */
    internal var bufNotifyList: MutableList<ByteArray>? = null
    /**
     * The JVM getter is renamed so it does not clash with the explicit getBleManager() declared
     * below.
     */
    @get:JvmName("bleManager0")
    lateinit var bleManager: BleManager

    fun getBleManager(): BleManager {
        return bleManager
    }
    /**
     * Created by init with the no-argument Handler constructor, so it posts to the looper of the
     * thread that called init; the notify and teardown tasks run there.
     */
    internal var handler: Handler? = null
    /**
     * The single receiver of notification payloads and errors; enableNotfiy only posts its task
     * while this is null, and every close path resets it.
     */
    internal var currentListener: OnBluetoothNotifyListener? = null
    /**
     * Calling this again replaces the BleManager and drops any listeners and buffered packets held
     * in the old lists.
     */
    fun init(context: Context) {
        mContext = context
        bleManager = BleManager(context)
        compositeDisposable = CompositeDisposable()
        listeners = ArrayList()
        bufNotifyList = ArrayList()
        handler = Handler()
    }

    /**
     * Connects, or reuses a live connection, and hands the command string, type and listener to
     * WriteDeviceCallback, which is given control once services are discovered.
     */
    fun writeDeivice(mac: String, cmdStr: String, cmdType: Int, listener: OnBluetoothNotifyListener?) {
        scanMacAndConnect(mac, WriteDeviceCallback(this, cmdStr, cmdType, listener))
    }

    @Synchronized
    fun writeUpdateCmdToDeivice(cmd: ByteArray?) {
        if (bleManager != null) {
            Log.e(TAG, "包a:" + HexUtils.bytesToHexString(cmd))
            bleManager.writeDevice(SERVICE_UUID, UPDATE_UUID, cmd, null)
        }
    }

    fun enableAdapter() {
        bleManager.enableBluetooth()
    }

    /**
     * Unlike forceClose, this turns the adapter off without closing the GATT, then resets the same
     * local state.
     */
    fun closeAdapter() {
        if (bleManager != null) {
            bleManager.disableBluetooth()
        }
        if (listeners != null) {
            listeners!!.clear()
        }
        if (bufNotifyList != null) {
            bufNotifyList!!.clear()
        }
        currentListener = null
    }

    @Synchronized
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun scanMacAndConnect(mac: String?, callback: BleGattCallback) {
        // Becomes null unless mac is exactly 12 characters.
        val realMac = toRealMac(mac)
        try {
            // When already connected with services discovered, no scan is made and the callback is
            // invoked at once with a null gatt and status 0.
            if (bleManager.isServiceDiscovered && bleManager.isConnected) {
                Log.e(TAG, "$realMac isServiceDiscovered")
                callback.onServicesDiscovered(null, 0)
                return
            }
            // When connected but services are not yet discovered, or when a scan is running,
            // nothing starts and the callback is not invoked from here.
            if (!bleManager.isConnected && !bleManager.isInScanning) {
                Log.e(TAG, "$realMac isNotConnected")
                bleManager.scanMacAndConnect(realMac, 5000, false, callback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception stops notifications and clears listener and buffer state.
            closeConnectAndRemoveListener()
        }
    }

    fun enableNotfiy() {
        if (currentListener == null) {
            handler!!.post(EnableNotifyTask(this))
        }
    }

    /**
     * Each notification reaches currentListener as a trimmed hex string. Below JELLY_BEAN_MR2 the
     * listener instead gets one message and is then cleared.
     */
    private fun enableNotfication() {
        if (bleManager != null) {
            bleManager.notify(SERVICE_UUID, NOTIFY_UUID, object : BleCharacterCallback() {
                override fun onSuccess(characteristic: BluetoothGattCharacteristic) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Log.e(TAG, "包:" + HexUtils.bytesToHexString(characteristic.value)!!)
                        if (currentListener != null) {
                            // The trim predicate drops spaces and control characters from both
                            // ends.
                            currentListener!!.onNotify(HexUtils.bytesToHexString(characteristic.value)!!.trim { it <= ' ' })
                        }
                    } else {
                        if (currentListener != null) {
                            currentListener!!.onNotify("android系统版本低，不支持ble")
                            currentListener = null
                        }
                    }
                }

                override fun onFailure(exception: BleException) {
                    if (currentListener != null) {
                        currentListener!!.onError(exception.description)
                    }
                }

                override fun onInitiatedResult(result: Boolean) {}
            })
        }
    }

    @Synchronized
    internal fun checkNotifyComplete() {
        if (bufNotifyList == null || bufNotifyList!!.size == 0) {
            return
        }
        val firstData = ListUtils.getFirst(bufNotifyList)
        // A header shorter or longer than 20 bytes is left in place and nothing is delivered.
        if (firstData!!.size != 20) {
            return
        }
        // A first byte other than 0 means the buffer does not start with a header packet, so all
        // of it is discarded.
        if (firstData[0].toInt() != 0) {
            bufNotifyList!!.clear()
            return
        }
        // Byte is signed, so a length byte of 128 to 255 reads negative and the buffer is
        // discarded; the usable length is 0 to 127.
        val totalLength = firstData[2].toInt()
        if (totalLength < 0) {
            bufNotifyList!!.clear()
            return
        }
        if (totalLength <= 17) {
            val listener = currentListener
            // Single-packet case: with a length of 5, bytes 3 through 7 are copied.
            val data = Arrays.copyOfRange(firstData, 3, totalLength + 3)
            if (listener != null) {
                // Flag 0 is Base64.DEFAULT, which ends the text with a newline.
                listener.onNotify(Base64.encodeToString(data, 0))
            }
            Log.e(TAG, Base64.encodeToString(data, 0))
            bufNotifyList!!.clear()
        } else {
            // n buffered packets hold at most 17 + 19*(n-1) bytes. For a length of 40, two packets
            // give 36, so it waits. Three packets give 55, so it proceeds.
            if (totalLength > (bufNotifyList!!.size - 1) * 19 + 17) {
                return
            }
            val totalData = ByteArray(totalLength)
            System.arraycopy(firstData, 3, totalData, 0, 17)
            for (i in 1 until bufNotifyList!!.size) {
                val data = ListUtils.getByIndex(bufNotifyList, i) ?: continue
                // Skips empty packets and any packet that arrives after totalData is already full.
                if (data.isEmpty() || totalData.size - (17 + (i - 1) * 19) <= 0) {
                    continue
                }
                val subData: ByteArray
                subData = if (i == bufNotifyList!!.size - 1) {
                    // The last packet supplies only the remainder. For a length of 40 and i = 2,
                    // the bound is 40-17-19+1 = 5, so bytes 1 through 4 fill offsets 36 through
                    // 39.
                    Arrays.copyOfRange(data, 1, totalLength - 17 - (i - 1) * 19 + 1)
                } else {
                    Arrays.copyOfRange(data, 1, 20)
                }
                // Clamps the copy so it never writes past totalLength.
                if (subData.size > totalData.size - (17 + (i - 1) * 19)) {
                    System.arraycopy(subData, 0, totalData, 17 + (i - 1) * 19, totalData.size - (17 + (i - 1) * 19))
                } else {
                    System.arraycopy(subData, 0, totalData, 17 + (i - 1) * 19, subData.size)
                }
            }
            Log.e(TAG, HexUtils.bytesToHexString(totalData))
            Log.e(TAG, Base64.encodeToString(totalData, 0))
            val listener = currentListener
            listener?.onNotify(Base64.encodeToString(totalData, 0))
            bufNotifyList!!.clear()
        }
    }

    /**
     * Inserts a colon at offsets 2, 5, 8, 11 and 14, turning "AABBCCDDEEFF" into
     * "AA:BB:CC:DD:EE:FF".
     */
    private fun toRealMac(mac: String?): String? {
        if (!TextUtils.isEmpty(mac)) {
            if (mac!!.length == 12) {
                val realMac = StringBuilder(mac)
                var i = 0
                while (i <= 4) {
                    realMac.insert((i + 1) * 2 + i, ":")
                    i++
                }
                return realMac.toString()
            }
        }
        return null
    }

    fun removeAllNotifyListener() {
        listeners!!.clear()
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun closeConnectAndRemoveListener() {
        Log.e(TAG, "closeConnectAndRemoveListener")
        if (bleManager != null && handler != null) {
            handler!!.post(object : Runnable {
                override fun run() {
                    if (bleManager != null) {
                        bleManager.stopNotify(SERVICE_UUID, NOTIFY_UUID)
                    }
                }
            })
        }
        if (listeners != null) {
            listeners!!.clear()
        }
        if (bufNotifyList != null) {
            bufNotifyList!!.clear()
        }
        currentListener = null
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun forceClose() {
        Log.e(TAG, "forceClose")

        if (handler != null) {
            handler!!.post(object : Runnable {
                override fun run() {
                    bleManager.closeBluetoothGatt()
                    bleManager.stopListenConnectCallback()
                    bleManager.stopListenCharacterCallback(SERVICE_UUID)
                    bleManager.stopNotify(SERVICE_UUID, NOTIFY_UUID)
                    bleManager.refreshDeviceCache()
                }
            })
        }
        if (listeners != null) {
            listeners!!.clear()
        }
        if (bufNotifyList != null) {
            bufNotifyList!!.clear()
        }
        currentListener = null
    }

    companion object {
        /**
         * Created lazily by the instance getter, with a second null check under the class lock.
         */
        private var mInstance: BluetoothManager? = null
        @JvmStatic
        @get:JvmName("sharedInstance")
        val instance: BluetoothManager
            get() {
                if (mInstance == null) {
                    synchronized(BluetoothManager::class.java) {
                        if (mInstance == null) {
                            mInstance = BluetoothManager()
                        }
                    }
                }
                return mInstance!!
            }

        @JvmStatic
        fun getInstance(): BluetoothManager {
            return instance
        }

        /**
         * Builds update packets from the asset: a 20-byte header, then numbered 20-byte packets
         * each made of a 2-byte index, 16 file bytes and 2 zero bytes. It returns null on an
         * IOException.
         */
        fun getUpdateBytes(context: Context): Array<ByteArray>? {
            try {
                //打开要读取的原生的文件
                val inputStream = context.assets.open("xd_ble.bin")
                //准备一个byte数组
                val available = inputStream.available()
                // The buffer is sized from available() and filled by a single read call.
                val content = ByteArray(available)
                //读取数据
                inputStream.read(content)
                val crc = CRC32()
                crc.update(content)
                // The 32-bit CRC is narrowed from Long to Int and then bitwise inverted for the
                // header.
                val crcValue = crc.value.toInt()
                Log.e("TEST", Integer.toHexString(crcValue))
                val invertedCrc = crcValue.inv()
                Log.e("TEST", Integer.toHexString(invertedCrc))
                HexUtils.bytesToHexString(content)
                // 4 + 8 + 8 + 20 hex digits make a 20-byte header: two zero bytes, inverted CRC,
                // file length, then ten zero bytes.
                val str = "0000" + HexUtils.int2HexStringWithZero(invertedCrc, 8) + HexUtils.int2HexStringWithZero(available, 8) + "00000000000000000000"
                // For a 40-byte file this gives 40/16 + 2 = 4: the header, two full packets and a
                // last packet holding 8 bytes plus 8 zero bytes. With a 32-byte file the last
                // packet has no file bytes, only 16 zero bytes.
                val bleTotal = available / 16 + 2
                Log.e("TEST", str)
                val bleDatas = Array(bleTotal) { ByteArray(20) }
                val headData = HexUtils.hexStringToBytes(str)
                bleDatas[0] = headData!!

                for (i in 1 until bleTotal) {
                    if (i != bleTotal - 1) {
                        val strTmp = StringBuilder(HexUtils.int2HexStringWithZero(i, 4))
                        strTmp.append(HexUtils.encodeHex(Arrays.copyOfRange(content, (i - 1) * 16, i * 16), true))
                        strTmp.append("0000")
                        Log.e("TEST", strTmp.toString())
                        val subData = HexUtils.hexStringToBytes(strTmp.toString())
                        bleDatas[i] = subData!!
                    } else {
                        val strTmp = StringBuilder(HexUtils.int2HexStringWithZero(i, 4))
                        strTmp.append(HexUtils.encodeHex(Arrays.copyOfRange(content, (i - 1) * 16, available), true))
                        strTmp.append(HexUtils.int2HexStringWithZero(0, (16 - available % 16) * 2))
                        strTmp.append("0000")
                        Log.e("TEST", strTmp.toString())
                        val subData = HexUtils.hexStringToBytes(strTmp.toString())
                        bleDatas[i] = subData!!
                    }
                }
                return bleDatas
            } catch (e: IOException) {
                e.printStackTrace()
                //出错 读取失败
            }
            return null
        }

        /**
         * One service with three characteristics: commands are written to WRITE_UUID, replies
         * arrive on NOTIFY_UUID, and firmware packets go to UPDATE_UUID.
         */
        val SERVICE_UUID = "D719CD00-7000-1000-9000-000000000000"
        val WRITE_UUID = "D719CD01-7000-1000-9000-000000000000"
        val NOTIFY_UUID = "D719CD02-7000-1000-9000-000000000000"
        val UPDATE_UUID = "D719CD03-7000-1000-9000-000000000000"

        /**
         * Builds one packet from a Base64 payload. A decoded payload longer than 17 bytes overruns
         * the array, the exception is caught and null is returned. A 3-byte payload gives 0, type,
         * 3, the three bytes, then zeros.
         */
        fun getCmdByType(cmd: String, cmdType: Int): ByteArray? {
            try {
                val dataTmp = Base64.decode(cmd, Base64.DEFAULT)
                val data = ByteArray(20)
                data[0] = 0
                data[1] = cmdType.toByte()
                data[2] = dataTmp.size.toByte()
                for (i in dataTmp.indices) {
                    data[i + 3] = dataTmp[i]
                }
                for (i in 3 + dataTmp.size..19) {
                    data[i] = 0
                }
                return data
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Same single-packet layout as getCmdByType but takes raw bytes; a buffer longer than 17
         * bytes also yields null.
         */
        fun getCmdByTypeWithByte(buf: ByteArray, cmdType: Int): ByteArray? {
            try {
                val data = ByteArray(20)
                data[0] = 0
                data[1] = cmdType.toByte()
                data[2] = buf.size.toByte()
                for (i in buf.indices) {
                    data[i + 3] = buf[i]
                }
                for (i in 3 + buf.size..19) {
                    data[i] = 0
                }
                return data
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        fun getCmdByTypeArray(cmd: String, cmdType: Int): Array<ByteArray?>? {
            try {
                val dataTmp = Base64.decode(cmd, Base64.DEFAULT)
                // For 40 bytes, 23 % 19 is 4, so 23/19 + 2 = 3 packets carrying 17, 19 and 4
                // bytes. For 17 bytes it is 1 packet. For 5 bytes, -12 % 19 is nonzero, giving 2
                // packets, and the second holds only index 1 and zeros.
                val packetCount: Int = if ((dataTmp.size - 17) % 19 == 0) {
                    (dataTmp.size - 17) / 19 + 1
                } else {
                    (dataTmp.size - 17) / 19 + 2
                }
                val data = arrayOfNulls<ByteArray>(packetCount)
                for (j in 0 until packetCount) {
                    val subdata = ByteArray(20)
                    if (j == 0) {
                        subdata[0] = 0
                        subdata[1] = cmdType.toByte()
                        // Lengths above 127 wrap negative here, and checkNotifyComplete discards
                        // such a header.
                        subdata[2] = dataTmp.size.toByte()
                        var i = 0
                        while (i < dataTmp.size && i < 17) {
                            subdata[i + 3] = dataTmp[i]
                            i++
                        }
                        // For payloads of 17 or more bytes the start is past 19, so this zero fill
                        // is skipped.
                        i = 3 + dataTmp.size
                        while (i <= 19) {
                            subdata[i] = 0
                            i++
                        }
                    } else {
                        // The index byte wraps after 255 continuation packets.
                        subdata[0] = j.toByte()
                        var k = 0
                        val offset = 17 + (j - 1) * 19
                        // each continuation packet carries at most 19 data bytes after its index byte
                        while (k < dataTmp.size - offset && k < 19) {
                            subdata[k + 1] = dataTmp[k + offset]
                            k++
                        }
                        // When all 19 slots are filled, k is 19 and this range is empty.
                        for (i in (k + 1)..19) {
                            subdata[i] = 0
                        }
                    }
                    data[j] = subdata
                }
                return data
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Log tag for most messages; getUpdateBytes logs under "TEST" instead.
         */
        val TAG = "BluetoothManager"
    }
}
