/*
 * download runs save on an IO thread, then on the main thread shows a toast with the saved path or
 * a failure message. save can also be called directly from any background thread.
 */
package so.dian.framework.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast

import com.bumptech.glide.Glide

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

/** Saves a picture (an http URL or a local file) as a JPEG in the saved-images folder and tells the gallery. */
object DownloadPicUtils {
    private const val TAG = "DownloadPicUtils"

    @JvmStatic
    fun download(context: Context, url: String, width: Int, height: Int) {
        // Only the application context is captured by the background work and the toasts.
        val appContext = context.applicationContext
        Observable.fromCallable { save(appContext, url, width, height) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ file ->
                    Toast.makeText(appContext, "图片已保存至" + file.absolutePath, Toast.LENGTH_SHORT).show()
                }, {
                    Log.e(TAG, "download $url", it)
                    Toast.makeText(appContext, "图片保存失败", Toast.LENGTH_SHORT).show()
                })
    }

    /** Saves the picture and returns the saved file (runs on the calling thread, not the main one). */
    @JvmStatic
    fun save(context: Context, url: String, width: Int, height: Int): File {
        // Any url starting with "http", https included, goes through Glide. Its submit(...).get()
        // blocks until the bitmap is loaded, which is why save must stay off the main thread.
        val bitmap: Bitmap = if (url.startsWith("http")) {
            Glide.with(context).asBitmap().load(url).submit(width, height).get()
        } else {
            BitmapFactory.decodeFile(url) ?: throw IllegalArgumentException("not a picture: $url")
        }
        // Falls back from the configured saved-image path to the app's external pictures folder,
        // and then to internal storage.
        val dir = ImgUtil.getSavedImagePath(context)
                ?: context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath
                ?: context.filesDir.absolutePath
        File(dir).mkdirs()
        // The file name comes from the current time in milliseconds.
        val file = ImgUtil.saveBitmap(bitmap, dir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg")
                ?: throw IllegalStateException("cannot write to $dir")
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
        return file
    }
}
