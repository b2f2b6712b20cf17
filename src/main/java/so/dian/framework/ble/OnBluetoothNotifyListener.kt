/*
 * Receives Bluetooth notify results as strings: either an error message or notified data.
 */
package so.dian.framework.ble

interface OnBluetoothNotifyListener {

    fun onError(erroMsg: String)

    fun onNotify(notifyData: String)

}
