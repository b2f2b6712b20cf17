/*
 * Builds an AlertDialog holding a DatePicker, a TimePicker or both, seeds them from an optional
 * preset string, and reports the choice as text. One Calendar carries the state throughout. The
 * constructor fills it from the preset, the dialog seeds its pickers from it, and getPickedTime
 * writes the pickers back into it before formatting. The same pattern from format() is used to
 * parse the preset and to print the result, so input and output share one form.
 */
package so.dian.framework.utils

import android.app.Activity
import android.app.AlertDialog
import android.text.TextUtils
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TimePicker

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A dialog with a date and/or a time picker. [selectedTime] presets it ("yyyy-MM-dd HH:mm", "yyyy-MM-dd" or
 * "HH:mm"); "确定" gives the choice in the same form to the CallBack.
 */
class DateTimePickDialogUtils(private val activity: Activity, private val selectedTime: String?,
                              private val timeEnable: Boolean, private val dateEnable: Boolean) {

    interface CallBack<T> {
        fun callBack(t: T?)
    }

    /**
     * Starts at the current moment; the constructor overwrites only the parts that are enabled.
     */
    private val calendar: Calendar = Calendar.getInstance()

    var datePicker: DatePicker? = null
        private set
    var timePicker: TimePicker? = null
        private set

    init {
        if (!TextUtils.isEmpty(selectedTime)) {
            // A preset that cannot be parsed leaves the calendar at now instead of failing.
            val date = try {
                SimpleDateFormat(format(), Locale.CHINA).parse(selectedTime!!)
            } catch (e: Exception) {
                null
            }
            if (date != null) {
                val parsed = Calendar.getInstance()
                parsed.time = date
                // Only the enabled parts are copied. With the time picker alone, a preset of
                // "08:30" sets hour 8 and minute 30 and keeps today's date.
                if (dateEnable) {
                    calendar.set(parsed.get(Calendar.YEAR), parsed.get(Calendar.MONTH), parsed.get(Calendar.DAY_OF_MONTH))
                }
                if (timeEnable) {
                    calendar.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY))
                    calendar.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE))
                }
            }
        }
    }

    /**
     * With neither picker enabled this still falls back to "HH:mm".
     */
    private fun format(): String {
        return when {
            dateEnable && timeEnable -> "yyyy-MM-dd HH:mm"
            dateEnable -> "yyyy-MM-dd"
            else -> "HH:mm"
        }
    }

    /** The picked date/time as text. */
    fun getPickedTime(): String {
        // Before dateTimePicKDialog has made the pickers, both are null, so the preset or the
        // current time is returned unchanged.
        datePicker?.let { calendar.set(it.year, it.month, it.dayOfMonth) }
        timePicker?.let {
            calendar.set(Calendar.HOUR_OF_DAY, it.hour)
            calendar.set(Calendar.MINUTE, it.minute)
        }
        return SimpleDateFormat(format(), Locale.CHINA).format(calendar.time)
    }

    fun dateTimePicKDialog(callBack: CallBack<String>): AlertDialog {
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        if (dateEnable) {
            val picker = DatePicker(activity)
            picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null)
            layout.addView(picker)
            // Each call builds new pickers and replaces the ones that getPickedTime reads.
            datePicker = picker
        }
        if (timeEnable) {
            val picker = TimePicker(activity)
            picker.setIs24HourView(true)
            picker.hour = calendar.get(Calendar.HOUR_OF_DAY)
            picker.minute = calendar.get(Calendar.MINUTE)
            layout.addView(picker)
            timePicker = picker
        }
        val dlg = AlertDialog.Builder(activity)
                .setTitle(if (TextUtils.isEmpty(selectedTime)) "请选择时间" else selectedTime)
                .setView(layout)
                .setPositiveButton("确定") { _, _ -> callBack.callBack(getPickedTime()) }
                .setNegativeButton("取消") { _, _ -> }
                .create()
        dlg.show()
        return dlg
    }
}
