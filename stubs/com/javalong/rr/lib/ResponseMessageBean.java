// Stand-in for com.javalong.rr.lib.ResponseMessageBean (javalong "rr" Retrofit helper library):
// the error part of the server envelope, errorCode = envelope "code" (or the HTTP status), message = "msg".
package com.javalong.rr.lib;

import java.io.Serializable;

public class ResponseMessageBean implements Serializable {
    private int errorCode;
    private String message;

    public ResponseMessageBean() {
    }

    public ResponseMessageBean(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
