// Stand-in for com.alipay.sdk.app.PayTask (Alipay SDK). Billing is a service that is not here: this plain
// stand-in never pays; payV2 answers as Alipay does when the user cancels (resultStatus "6001").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "Alipay stand-in: not paid");
        return result;
    }
}
