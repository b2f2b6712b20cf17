// Stand-in for com.clj.fastble.conn.BleGattCallback (FastBle library): what BleManager.scanMacAndConnect reports.
package com.clj.fastble.conn;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.exception.BleException;

public abstract class BleGattCallback {

    public abstract void onConnectError(BleException exception);

    public abstract void onConnectSuccess(BluetoothGatt gatt, int status);

    public abstract void onDisConnected(BluetoothGatt gatt, int status, BleException exception);

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    }
}
