// Stand-in for com.alipay.sdk.app.AuthTask (Alipay SDK). Sign-in with Alipay is a service that is not here: this
// plain stand-in never authorises; authV2 answers as Alipay does when the user cancels (resultStatus "6001").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    private final Activity activity;

    public AuthTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "Alipay stand-in: not authorised");
        return result;
    }
}
