/*
 * Provides date and time helpers: formatting millisecond timestamps, turning second counts into
 * clock strings, month lengths, leap years and weekday names. Most helpers live in the companion.
 * getCurrentMonthDay2 needs a DateUtils instance. The ONE_* millisecond constants are set in the
 * companion's init block.
 */
package so.dian.common.utils

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DateUtils {

    /**
     * month is 1-based; any value other than 1 to 12 returns 30.
     */
    fun getCurrentMonthDay2(year: Int, month: Int): Int {
        when (month) {
            2 -> return if (DateUtils.isLeapYear(year)) 29 else 28
            1, 3, 5, 7, 8, 10, 12 -> return 31
            else -> return 30
        }
    }

    companion object {

        var ONE_MINUTE: Long = 0
            private set
        var ONE_HOUR: Long = 0
            private set
        var ONE_DAY: Long = 0
            private set
        var ONE_WEEK: Long = 0
            private set

        init {
            // One minute is 60000 ms; each later constant is built from the previous one.
            ONE_MINUTE = (60 * 1000).toLong()
            ONE_HOUR = ONE_MINUTE * 60
            ONE_DAY = ONE_HOUR * 24
            ONE_WEEK = ONE_DAY * 7
        }

        fun time2String(dateFormat: String,timeStamp: Long): String {
            // Locale.CHINA sets the language of any month or weekday names in the pattern.
            val sdf = SimpleDateFormat(dateFormat, Locale.CHINA)
            val d1 = Timestamp(timeStamp)
            return sdf.format(d1)
        }

        /**
         * time is in seconds; 3725 gives 1, 2 and 5, so "01:02:05". Hours above 99 print in full.
         */
        fun time2HourString(time: Long): String {
            val hour = (time / 3600).toInt()
            val minute = (time % 3600 / 60).toInt()
            val second = (time % 3600 % 60).toInt()
            return String.format(Locale.getDefault(),"%02d:%02d:%02d", hour, minute, second)
        }

        fun time2MinuteString(time: Long): String {
            // 125 seconds gives "2:05"; minutes are not capped at 59.
            val minute = (time / 60).toInt()
            val second = (time % 60).toInt()
            return String.format(Locale.getDefault(),"%d:%02d", minute, second)
        }

        val currentMonthDay: Int
            get() {
                val date = Calendar.getInstance()
                // Rolling back one day from the 1st wraps within the same month, which gives its
                // last day and so its length.
                date.set(Calendar.DAY_OF_MONTH, 1)
                date.roll(Calendar.DAY_OF_MONTH, -1)
                return date.get(Calendar.DAY_OF_MONTH)
            }


        fun isLeapYear(year: Int): Boolean {
            // 1900 is false because it is divisible by 100 but not 400; 2000 is true.
            return year % 100 == 0 && year % 400 == 0 || year % 100 != 0 && year % 4 == 0
        }

        fun getDaysByYearMonth(year: Int, month: Int): Int {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, year)
            // The 1-based month becomes Calendar's 0-based month before the roll trick.
            calendar.set(Calendar.MONTH, month - 1)
            calendar.set(Calendar.DATE, 1)
            calendar.roll(Calendar.DATE, -1)
            return calendar.get(Calendar.DATE)
        }

        // 传入日期获取对应的星期几
        fun getDayOfWeekByDate(date: String): String {
            // Returns the weekday abbreviation in the default locale, or "-1" when the text is not
            // yyyy-MM-dd.
            var res: String
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val dt = sdf.parse(date)
                val sdf1 = SimpleDateFormat("E", Locale.getDefault())
                res = sdf1.format(dt)
            } catch (e: Exception) {
                println("错误!")
                res = "-1"
            }

            return res
        }
    }
}
