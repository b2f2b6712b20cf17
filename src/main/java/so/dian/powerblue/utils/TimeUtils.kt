/*
 * Formats epoch-millisecond timestamps with a pattern, and turns a second count into a
 * days/hours/minutes string.
 */
package so.dian.powerblue.utils

import java.text.SimpleDateFormat

object TimeUtils {
    /**
     * 按指定格式格式化时间
     */
    fun getFormatStr(time: Long, format: String): String {
        // Builds a new formatter on each call, using the default time zone and locale.
        return SimpleDateFormat(format).format(time)
    }
    /**
     * 将时长转换为天、小时、分钟组成的字符串
     * @param time 时长，秒
     * @return 格式化后的时间字符串 如 3天10小时30分钟
     */
    fun getDHM(time: Long): String {
        // Example: 90061 seconds gives 1 day, 1 hour and 1 minute; leftover seconds are dropped.
        var days = time / 24 / 60 / 60
        var hours = (time / 60 / 60) % 24
        var minutes = (time / 60) % 60
        val sb = StringBuilder()
        if (days > 0) {
            sb.append(days)
            sb.append("天")
        }
        if (hours > 0) {
            sb.append(hours)
            sb.append("小时")
        }
        // Minutes are always appended, so 45 seconds yields "0分钟".
        sb.append(minutes)
        sb.append("分钟")
        return sb.toString()
    }
}
