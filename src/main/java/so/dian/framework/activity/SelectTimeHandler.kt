/*
 * Handles a page's request to pick a date, a time or both. It keeps the page's callback on the
 * WebActivity and reads the timeEnabled and dateEnabled flags, each true when absent, plus an
 * optional preset. It then opens a DateTimePickDialogUtils dialog that reports to a
 * PickTimeCallBack. In time-only mode the preset is trimmed to hours and minutes or defaulted.
 */
package so.dian.framework.activity

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.utils.DateTimePickDialogUtils

internal class SelectTimeHandler(val webActivity: WebActivity) : BridgeHandler {
    override fun handler(s: String, function: CallBackFunction) {
        // The callback is stored on the activity, not handed to the dialog, so a later request
        // overwrites it.
        webActivity.pickTime = function
        val json = JSON.parseObject(s)
        val timeEnable = if (json.containsKey("timeEnabled")) json.getBoolean("timeEnabled")!! else true
        val dateEnable = if (json.containsKey("dateEnabled")) json.getBoolean("dateEnabled")!! else true
        var selectedTime = ""
        if (json.containsKey("selectedTime")) {
            selectedTime = json.getString("selectedTime")
        }

        // 只选时间时，把 "HH:mm:ss" 截成 "HH:mm"
        if (timeEnable && !dateEnable && !TextUtils.isEmpty(selectedTime)) {
            // Example: "08:30:15" has 3 parts and becomes "08:30"; "08:30" has 2 parts and is left
            // as it is.
            val length = selectedTime.split(":".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray().size
            if (length == 3) {
                val split = selectedTime.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                selectedTime = split.get(0) + ":" + split.get(1)
            }
        }

        // Runs after the trimming, so it only fills in a missing or empty preset.
        if (timeEnable && !dateEnable && TextUtils.isEmpty(selectedTime)) {
            selectedTime = "07:00"
        }
        val dateTimePicKDialog = DateTimePickDialogUtils(webActivity.getActivity(),
                selectedTime, timeEnable, dateEnable)
        dateTimePicKDialog.dateTimePicKDialog(PickTimeCallBack(this))
    }

}
