// Stand-in for com.github.lzyzsd.jsbridge.BridgeHandler (JsBridge library): a native handler the page calls
// by name through the framework's BridgeWebView; it answers through the CallBackFunction.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
