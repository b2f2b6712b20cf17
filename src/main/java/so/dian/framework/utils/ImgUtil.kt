/*
 * Provides static image and file helpers: finding or creating image folders, turning drawables and
 * views into bitmaps, writing bitmaps as JPEG, and shrinking images. Shrinking works in two steps.
 * computeInitialSampleSize derives a raw factor from a pixel budget, and computeSampleSize rounds
 * it before decodeFile or makeSizeLimitBitmap applies it. compressFile chains these: it decodes
 * with a budget chosen by lagerThanSet, rotates to match the EXIF orientation, and saves to the
 * cache directory through saveBitmap. If the file is still 10 MB or more, it shrinks it once more
 * with cutImage. The layout helpers read image dimensions out of an image URL's file name.
 */
package so.dian.framework.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ImageView

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat

import kotlin.jvm.JvmStatic

/**
 * Image
 *
 */
object ImgUtil {

    /**
     * Tag used for the folder-creation log lines.
     */
    private var LOG_TAG = "ImgUtil"

    /**
     * Threshold in whole megabytes used by lagerThanSet.
     */
    private var MAX_IMAGE_SIZE = 10

    /**
     * Returns the path of an "images" folder inside a fixed folder at the external storage root,
     * creating both levels when absent. Returns null when storage is not mounted, the root is
     * null, or an exception is thrown. The context argument is not read.
     */
    @JvmStatic
    fun getSavedImagePath(context: Context): String? {
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            try {
                val sdCard = Environment.getExternalStorageDirectory()

                return if (sdCard != null) {
                    val picturesDirName = "kongge"

                    val picturesDir = File(sdCard.absolutePath + File.separator + picturesDirName)

                    var create: Boolean

                    // mkdir creates a single level, so the parent folder is made first; a failed
                    // mkdir is only logged and the path is still returned.
                    if (!picturesDir.exists() || !picturesDir.isDirectory) {
                        create = picturesDir.mkdir()
                        Log.d(LOG_TAG, "Create saved image directory:$create")
                    }

                    val imagesDirName = "images"

                    val imageDir = File(picturesDir.absolutePath + File.separator + imagesDirName)

                    if (!imageDir.exists() || !imageDir.isDirectory) {
                        create = imageDir.mkdir()
                        Log.d(LOG_TAG, "Create saved image directory:$create")
                    }

                    imageDir.absolutePath
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return null
    }

    /**
     * Returns "editedImages" under the app-specific external files directory, creating it when
     * absent, or null when getExternalFilesDir yields null.
     */
    @JvmStatic
    fun getEditedImagePath(context: Context): String? {
        val filesDir = context.getExternalFilesDir(null)
        if (filesDir != null) {
            val path = filesDir.absolutePath

            val imagesDirName = "editedImages"

            val imageDir = File(path + File.separator + imagesDirName)

            val create: Boolean

            if (!imageDir.exists() || !imageDir.isDirectory) {
                create = imageDir.mkdir()
                Log.d(LOG_TAG, "Create edited image directory:$create")
            }

            return imageDir.absolutePath
        } else {
            return null
        }
    }

    /**
     * Renders the drawable at its intrinsic size. Non-opaque drawables get ARGB_8888 to keep
     * alpha, while opaque ones use RGB_565 at 2 bytes per pixel instead of 4.
     */
    @JvmStatic
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        // setBounds changes the drawable's own bounds, which stay set after this call returns.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Copies oldPath to newPath in 1444-byte chunks and prints the running byte total; it does
     * nothing when the source is missing. Exceptions are printed and swallowed, so the caller gets
     * no signal of success or failure.
     */
    @JvmStatic
    fun copyFile(oldPath: String, newPath: String) {
        var inStream: InputStream? = null
        var fs: FileOutputStream? = null
        try {
            val oldfile = File(oldPath)
            if (oldfile.exists()) { //文件存在时
                inStream = FileInputStream(oldPath) //读入原文件
                fs = FileOutputStream(newPath)
                val buffer = ByteArray(1444)
                var bytesum = 0
                var byteread = 0 //读取的字节数
                // read returns -1 at end of stream, and the break keeps that value from reaching
                // write.
                while (byteread != -1) {
                    byteread = inStream.read(buffer)
                    if (byteread == -1) break
                    bytesum += byteread //字节数 文件大小
                    println(bytesum)
                    fs.write(buffer, 0, byteread)
                }
                inStream.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // The finally block closes whichever streams were opened, including when opening
                // the output failed.
                inStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            try {
                fs?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Deletes any existing file, writes the bitmap as JPEG at quality 100, and returns the file.
     * Returns null if the stream cannot be opened or flushing fails. Alpha is not kept in JPEG
     * output.
     */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, fileName: String): File? {
        val file = File(fileName)
        if (file.exists()) {
            file.delete()
        }
        val out: FileOutputStream
        try {
            out = FileOutputStream(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        }

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        try {
            out.flush()
        } catch (e: IOException) {
            e.printStackTrace()
            try {
                out.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }

            return null
        }

        try {
            out.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return file
    }

    /**
     * Draws the view at its current size, so it must already be laid out; a width or height of 0
     * makes createBitmap throw.
     */
    @JvmStatic
    fun getBitmapFromView(v: View): Bitmap {

        val returnedBitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        v.draw(canvas)
        return returnedBitmap
    }

    /**
     * Returns the source unchanged when its byteCount is within sizeLimit; otherwise it scales
     * both sides down by a sample factor that treats sizeLimit as a pixel budget. Example:
     * 4000x3000 ARGB_8888 is 48,000,000 bytes. With a sizeLimit of 1,000,000, ceil(sqrt(12)) = 4,
     * which gives 1000x750.
     */
    @JvmStatic
    fun makeSizeLimitBitmap(sourceBitmap: Bitmap, sizeLimit: Int, format: Bitmap.CompressFormat): Bitmap? {

        if (sourceBitmap.byteCount <= sizeLimit) {
            return sourceBitmap
        }
        try {

            // These options only carry the width and height into computeSampleSize; nothing is
            // decoded here.
            val outOptions = BitmapFactory.Options()
            outOptions.outWidth = sourceBitmap.width
            outOptions.outHeight = sourceBitmap.height
            val scaleBy = computeSampleSize(outOptions, -1, sizeLimit)

            val outW = outOptions.outWidth / scaleBy
            val outH = outOptions.outHeight / scaleBy
            return Bitmap.createScaledBitmap(sourceBitmap, outW, outH, false)
        } catch (e: OutOfMemoryError) {
            return null
        }

    }

    /**
     * 压缩到指定大小 Bitmap
     */
    @JvmStatic
    fun decodeFile(path: String, containerWidth: Int, containerHeight: Int): Bitmap {
        // The first pass only fills outWidth and outHeight without allocating pixels, and the
        // second decodes with inSampleSize. Example: 4000x3000 into 1080x1920 gives
        // ceil(sqrt(12,000,000 / 2,073,600)) = 3, which is rounded to 4 and decodes to 1000x750.
        val o = BitmapFactory.Options()
        o.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, o)
        o.inSampleSize = computeSampleSize(o, -1, containerWidth * containerHeight)
        o.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, o)
    }

    /**
     * Rounds the raw factor. Up to 8 it climbs to the next power of two (3 becomes 4, 5 becomes
     * 8); above 8 it rises to the next multiple of 8 (9 becomes 16). The result is at least 1.
     */
    @JvmStatic
    fun computeSampleSize(options: BitmapFactory.Options, minSideLength: Int, maxNumOfPixels: Int): Int {
        val initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels)
        var roundedSize: Int
        if (initialSize <= 8) {
            roundedSize = 1
            while (roundedSize < initialSize) {
                roundedSize = roundedSize shl 1
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8
        }

        return roundedSize
    }

    /**
     * lowerBound is the smallest factor that fits w*h within maxNumOfPixels. upperBound is the
     * largest that keeps both sides at least minSideLength, or 128 with no side limit. A negative
     * argument disables its limit, and when the bounds conflict the pixel budget wins.
     */
    @JvmStatic
    private fun computeInitialSampleSize(options: BitmapFactory.Options, minSideLength: Int, maxNumOfPixels: Int): Int {
        val w = options.outWidth.toDouble()
        val h = options.outHeight.toDouble()

        val lowerBound = if (maxNumOfPixels < 0) 1 else Math.ceil(Math.sqrt(w * h / maxNumOfPixels)).toInt()
        val upperBound = if (minSideLength < 0) 128 else Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength)).toInt()

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound
        }

        // With both limits disabled the factor is 1. Otherwise the side limit takes precedence
        // whenever one is set.
        return if (maxNumOfPixels < 0 && minSideLength < 0) {
            1
        } else if (minSideLength < 0) {
            lowerBound
        } else {
            upperBound
        }
    }

    /**
     * Sets a filter that adds brightness to the red, green and blue channels and leaves alpha
     * alone; results clamp to 0..255. Example: with brightness 30, a red value of 100 becomes 130.
     * Only the view's filter changes, not its bitmap.
     */
    @JvmStatic
    fun changeBrightness(imageView: ImageView, brightness: Int) {
        try {
            val cMatrix = ColorMatrix()
            cMatrix.set(floatArrayOf(1f, 0f, 0f, 0f, brightness.toFloat(), 0f, 1f, 0f, 0f, brightness.toFloat(), 0f, 0f, 1f, 0f, brightness.toFloat(), 0f, 0f, 0f, 1f, 0f))

            val paint = ColorMatrixColorFilter(cMatrix)
            imageView.colorFilter = paint
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 判断是否超出最大大小
     */
    @JvmStatic
    fun lagerThanSet(file: File?): Boolean {
        // A null file throws NullPointerException rather than returning false; this is not an
        // IOException, so it also escapes compressFile's handler.
        if (file == null) {
            throw NullPointerException()
        }
        if (file.exists()) {
            // Integer division truncates to whole megabytes: 10,485,759 bytes gives 9 and returns
            // false, while 10,485,760 gives 10 and returns true. A missing file returns false.
            val fileS = file.length().toInt()
            val fileSize = fileS / 1048576
            return fileSize >= MAX_IMAGE_SIZE
        }
        return false
    }

    /**
     * Returns a downscaled, upright JPEG in the cache directory. Returns null when decoding yields
     * no bitmap, when a second shrink still leaves it at 10 MB or more, or on IOException.
     */
    @JvmStatic
    fun compressFile(context: Context, path: String): File? {
        try {
            var bitmap: Bitmap?
            if (lagerThanSet(File(path))) {
                // Files of 10 MB or more get the larger pixel budget of 1080*1920; smaller ones
                // get 800*800.
                bitmap = decodeFile(path, 1080, 1920)
            } else {
                bitmap = decodeFile(path, 800, 800)
            }
            val newBitmap: Bitmap?

            val exif = ExifInterface(path)

            // Only the three plain rotations are handled; flipped or transposed orientations leave
            // the angle at 0.
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            var rotationAngle = 0
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotationAngle = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> rotationAngle = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> rotationAngle = 270
            }

            //处理bitmap翻转
            if (rotationAngle > 0) {
                val matrix = Matrix()
                matrix.postRotate(rotationAngle.toFloat())
                // The original is recycled only after the rotated copy exists, and bitmap then
                // points at the copy.
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                if (newBitmap != null) {
                    bitmap.recycle()
                    bitmap = newBitmap
                }
            }
            if (bitmap == null) {
                return null
            }
            val timestamp = System.currentTimeMillis()
            // The millisecond timestamp keeps the cache file names apart across calls.
            val cachePath = context.cacheDir.toString() + "/item_image" + timestamp + ".jpg"
            val file = saveBitmap(bitmap, cachePath)
            // If the saved file is still too large, cutImage re-reads it and the result overwrites
            // the same path.
            if (lagerThanSet(file)) {
                val savedFile = saveBitmap(cutImage(cachePath), cachePath)
                return if (lagerThanSet(savedFile)) {
                    null
                } else savedFile
            }
            return file
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Decodes the file at full size. If either side is 800 or more, extractThumbnail shrinks it to
     * 4/5 of each side and recycles the full-size input. Example: 2000x1500 becomes 1600x1200,
     * about 64% of the pixels.
     */
    @JvmStatic
    fun cutImage(path: String): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = false // 设为 false
        // 分配内存
        var bitmap = BitmapFactory.decodeFile(path, options)
        if (bitmap.width >= 800 || bitmap.height >= 800) {
            bitmap = ThumbnailUtils.extractThumbnail(
                    bitmap, bitmap.width * 4 / 5, bitmap.height * 4 / 5,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT)

        }
        return bitmap
    }

    /**
     * Expects the last URL segment to split on "_" into exactly three parts. Each of the first two
     * holds a number followed by one character, which is dropped. Example: "750w_1334h_x.jpg" with
     * deviceWidth 1080 gives height 1080*1334/750 = 1920. Other names give a deviceWidth square,
     * and non-numeric parts throw NumberFormatException.
     */
    @JvmStatic
    fun getLayoutParamByWidth(deviceWidth: Int, imgUrl: String): IntArray {
        // dropLastWhile removes trailing empty pieces, so a URL ending in "/" takes the segment
        // before the slash.
        val urls = imgUrl.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val name = urls[urls.size - 1]
        val names = name.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        //如何是被修改过的，计算出显示的高度
        var height = deviceWidth
        var width = deviceWidth
        if (names.size == 3) {
            // width_height.type
            val imgWidth = Integer.valueOf(names[0].substring(0, names[0].length - 1))
            val imgheight = Integer.valueOf(names[1].substring(0, names[1].length - 1))
            height = (deviceWidth * imgheight.toFloat() / imgWidth).toInt()

            // Example: for "500w_5000h_x", height 10800 exceeds 4096, so width becomes
            // 500/5000*4096 = 409 and height becomes 4096.
            if (height > 4096) {
                width = (imgWidth.toFloat() / imgheight * 4096).toInt()
                height = 4096
            }
        }
        return intArrayOf(width, height)
    }

    /**
     * Same name parsing as getLayoutParamByWidth, but the width comes from the aspect ratio.
     * Example: "750w_1334h_x" with deviceHeight 1920 gives width 1079. The cap applies when
     * deviceHeight exceeds 4096 and recomputes the width for a height of 4096.
     */
    @JvmStatic
    fun getLayoutParamByHeight(deviceHeight: Int, imgUrl: String): IntArray {
        val urls = imgUrl.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val name = urls[urls.size - 1]
        val names = name.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        //如何是被修改过的，计算出显示的宽度
        var height = deviceHeight
        var width = deviceHeight
        if (names.size == 3) {
            // width_height.type
            val imgWidth = Integer.valueOf(names[0].substring(0, names[0].length - 1))
            val imgheight = Integer.valueOf(names[1].substring(0, names[1].length - 1))
            width = (deviceHeight * imgWidth.toFloat() / imgheight).toInt()
            if (deviceHeight > 4096) {
                width = (imgWidth.toFloat() / imgheight * 4096).toInt()
                height = 4096
            }
        }
        return intArrayOf(width, height)
    }

    /**
     * 取得文件大小
     */
    @JvmStatic
    @Throws(Exception::class)
    fun getFileSize(file: File): Long {
        // available() on a freshly opened stream reports the file's remaining bytes as an Int. A
        // missing file is created empty, logged and reported as 0; createNewFile may throw
        // IOException.
        var size: Long = 0
        if (file.exists()) {
            FileInputStream(file).use { fis ->
                size = fis.available().toLong()
            }
        } else {
            file.createNewFile()
            Log.e("获取文件大小", "文件不存在!")
        }
        return size
    }

    /**
     * 转换文件大小
     */
    @JvmStatic
    fun formatFileSize(fileS: Long): String {

        // "#.0" gives one decimal place: 512 becomes "512.0B", 1536 becomes "1.5KB", and 1,572,864
        // becomes "1.5MB". Negative input falls into the byte branch.
        val df = DecimalFormat("#.0")
        var fileSizeString = ""
        if (fileS == 0L) {
            return "0B"
        } else if (fileS < 1024) {
            fileSizeString = df.format(fileS.toDouble()) + "B"
        } else if (fileS < 1048576) {
            fileSizeString = df.format(fileS.toDouble() / 1024) + "KB"
        } else if (fileS < 1073741824) {
            fileSizeString = df.format(fileS.toDouble() / 1048576) + "MB"
        } else {
            fileSizeString = df.format(fileS.toDouble() / 1073741824) + "GB"
        }
        return fileSizeString
    }

}
