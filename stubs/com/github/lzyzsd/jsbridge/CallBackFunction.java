// Stand-in for com.github.lzyzsd.jsbridge.CallBackFunction (JsBridge library): carries one answer (a string,
// usually JSON) back across the JS bridge.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
