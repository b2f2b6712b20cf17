/*
 * Runnable that subscribes, through the manager's bleManager, to the notify characteristic of the
 * device service. Each received packet is fed into the manager: it is logged, appended to
 * bufNotifyList, and then checkNotifyComplete is called.
 */
package so.dian.framework.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import android.util.Log

import com.clj.fastble.conn.BleCharacterCallback
import com.clj.fastble.exception.BleException

import so.dian.common.utils.HexUtils

internal class EnableNotifyTask(val manager: BluetoothManager) : Runnable {
    override fun run() {
        manager.bleManager.notify(BluetoothManager.SERVICE_UUID, BluetoothManager.NOTIFY_UUID, object : BleCharacterCallback() {
            override fun onSuccess(characteristic: BluetoothGattCharacteristic) {
                // On API 18 and above the packet is buffered. On older versions the current
                // listener gets an unsupported-system message and is cleared.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Log.e(BluetoothManager.TAG, "接收到包:" + HexUtils.bytesToHexString(characteristic.value)!!)
                    manager.bufNotifyList!!.add(characteristic.value)
                    manager.checkNotifyComplete()
                } else {
                    manager.currentListener!!.onNotify("android系统版本低，不支持ble")
                    manager.currentListener = null
                }
            }

            override fun onFailure(exception: BleException) {
                // Failures go to whichever listener is current; with none set they are dropped.
                manager.currentListener?.onError(exception.description)
            }

            override fun onInitiatedResult(result: Boolean) {
            }
        })
    }
}
