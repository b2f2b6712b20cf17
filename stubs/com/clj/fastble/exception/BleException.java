// Stand-in for com.clj.fastble.exception.BleException (FastBle library): why a BLE connection or operation failed.
package com.clj.fastble.exception;

import java.io.Serializable;

public class BleException implements Serializable {
    public static final int ERROR_CODE_GATT = 2;
    public static final int ERROR_CODE_OTHER = 3;

    private int code;
    private String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }
}
