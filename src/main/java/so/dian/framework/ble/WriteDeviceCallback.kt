/*
 * GATT callback for one write. After service discovery it splits the command into packets with
 * getCmdByTypeArray. It makes its listener the manager's current one and schedules each packet on
 * the manager's handler for the write characteristic. Connection errors and disconnects go to
 * whatever listener is current at that moment.
 */
package so.dian.framework.ble

import android.bluetooth.BluetoothGatt
import android.util.Log

import com.clj.fastble.conn.BleGattCallback
import com.clj.fastble.exception.BleException

import so.dian.common.utils.HexUtils

class WriteDeviceCallback(val manager: BluetoothManager, val cmdStr: String?, val cmdType: Int, val listener: OnBluetoothNotifyListener?) : BleGattCallback() {
    /**
     * Nothing is sent on connect; writing waits until services are discovered.
     */
    override fun onConnectSuccess(gatt: BluetoothGatt?, status: Int) {

    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        val cmds = BluetoothManager.getCmdByTypeArray(cmdStr!!, cmdType)
        // Set before any packet is scheduled, so notifications and errors routed through
        // manager.currentListener reach this write's listener.
        manager.currentListener = listener
        // send each packet 500 ms after the previous one
        for (i in cmds!!.indices) {
            // Delays count from now, not from the previous write: three packets go out at 0, 500
            // and 1000 ms.
            manager.handler!!.postDelayed(
                    Runnable {
                        Log.e(BluetoothManager.TAG, "包:" + i + ":" + HexUtils.bytesToHexString(cmds[i]))
                        // The safe call skips a packet if the manager has no BLE client when its
                        // turn comes.
                        manager.bleManager?.writeDevice(BluetoothManager.SERVICE_UUID, BluetoothManager.WRITE_UUID, cmds[i], null)
                    },
                    (i * 500).toLong()
            )
        }
    }

    override fun onConnectError(exception: BleException) {
        // The listener here is the manager's current one, which a later write may have replaced,
        // not necessarily this callback's own.
        if (manager.currentListener != null) {
            manager.currentListener!!.onError(exception.description)
        }
        Log.e(BluetoothManager.TAG, "ConnectError " + exception.description)
    }

    override fun onDisConnected(gatt: BluetoothGatt?, status: Int, exception: BleException) {
        if (manager.currentListener != null) {
            manager.currentListener!!.onError(exception.description)
        }
        Log.e(BluetoothManager.TAG, "onDisConnected " + exception.description)
    }
}
