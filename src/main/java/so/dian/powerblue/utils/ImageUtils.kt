/*
 * Builds resized-image URLs by adding a resize query to a base URL.
 */
package so.dian.powerblue.utils

import android.text.TextUtils

object ImageUtils {

    @JvmStatic
    fun getScaleImageUrl(imgUrl: String?, scaleW: Int, scaleH: Int)
            : String? {
        if (TextUtils.isEmpty(imgUrl)) {
            return null
        }
        // Example: "a.jpg", 100, 50 gives "a.jpg?x-oss-process=image/resize,m_fill,h_50,w_100",
        // with height first.
        return StringBuilder(imgUrl)
                .append("?x-oss-process=image/resize,m_fill,h_")
                .append(scaleH)
                .append(",w_")
                .append(scaleW)
                .toString()
    }
}
