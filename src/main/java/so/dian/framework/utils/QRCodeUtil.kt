/*
 * Reads a picture at reduced size, turns its pixels into a zxing luminance source and tries to
 * decode it. It decodes first as is, then inverted.
 */
package so.dian.framework.utils

import android.content.Context
import android.graphics.BitmapFactory

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

import java.util.EnumMap

/** Decodes a QR code (or another barcode) from a picture file with zxing. */
object QRCodeUtil {

    /** The code in the picture at [path], null when it holds none or cannot be read. */
    @JvmStatic
    fun decodeFromFile(context: Context, path: String): Result? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        var sample = 1
        // The sample size doubles until both sides fit within 1200 px. A 4000×3000 image gives
        // 2000×1500 at 2, then 1000×750 at 4, so 4 is used.
        while (options.outWidth / sample > 1200 || options.outHeight / sample > 1200) {
            sample *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sample
        // If the file is not a picture, the bounds pass leaves the sizes at -1, the loop is
        // skipped, and this decode returns null.
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        hints[DecodeHintType.TRY_HARDER] = java.lang.Boolean.TRUE
        hints[DecodeHintType.CHARACTER_SET] = "UTF-8"
        val source = RGBLuminanceSource(width, height, pixels)
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (e: Exception) {
            try {
                // The inverted retry reads light codes on dark backgrounds; a second failure gives
                // null.
                MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source.invert())), hints)
            } catch (e2: Exception) {
                null
            }
        }
    }
}
