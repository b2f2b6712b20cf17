// Stand-in for com.clj.fastble.conn.BleCharacterCallback (FastBle library): the outcome of a write to a
// characteristic, or each value a notifying characteristic delivers.
package com.clj.fastble.conn;

import android.bluetooth.BluetoothGattCharacteristic;

import com.clj.fastble.exception.BleException;

public abstract class BleCharacterCallback {

    public abstract void onSuccess(BluetoothGattCharacteristic characteristic);

    public abstract void onFailure(BleException exception);

    public abstract void onInitiatedResult(boolean result);
}
