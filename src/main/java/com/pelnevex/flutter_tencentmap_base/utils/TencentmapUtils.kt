/*
 * Converts dp to pixels by display density and scales bitmaps to an exact size with filtering.
 */
package com.pelnevex.flutter_tencentmap_base.utils

import android.content.Context
import android.graphics.Bitmap

object TencentmapUtils {
    fun dip2px(dpValue: Float, context: Context): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncation rounds to the nearest pixel: 10dp at density 2.75 gives
        // 27.5 + 0.5, which is 28.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * 缩放图片到指定宽高
     */
    fun getNewBitmap(bitmap: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
}
