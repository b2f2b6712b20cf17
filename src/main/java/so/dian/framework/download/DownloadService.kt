/*
 * Downloads an APK from the URL passed in the start intent into the app's external files
 * directory, shows progress in one notification, then opens the package installer. onStartCommand
 * builds a timestamped file name and starts MyLoadAsyncTask. The task's background step clears the
 * download directory and streams the response to disk, its progress callbacks update the
 * notification, and onPostExecute builds the install intent and stops the service. The
 * notification builder and manager are created once in onCreate and shared by every callback.
 * UpdateUtils is told the download ended through downloadFinish, whether it succeeded or not.
 */
package so.dian.framework.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.support.v4.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

import so.dian.common.utils.AppUtils

class DownloadService : Service() {
    /**
     * Root for downloads: the app-specific external files directory, or the shared external
     * storage root when that call returns null; DOWNLOAD_PATH is appended to it.
     */
    private var sdcardPath: String? = null
    private var builder: Notification.Builder? = null
    private var notificationManager: NotificationManager? = null
    /**
     * Set on each start command and read again in onPostExecute to find the downloaded file, so it
     * holds the name from the most recent start.
     */
    private var fileName: String? = null

    override fun onCreate() {
        super.onCreate()
        init()
        // 取得应用的外部存储文件路径
        sdcardPath = (getExternalFilesDir(null) ?: Environment.getExternalStorageDirectory()).absolutePath
    }

    /**
     * Expects an extras bundle; a missing bundle throws, while a missing "url" starts nothing.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val extras = intent.extras
        val path = extras!!.getString("url")
        if (path != null) {
            // The name is the fixed prefix plus a 14-digit year-to-second timestamp and the .apk
            // extension.
            fileName = "kongge" + SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(System.currentTimeMillis()) + ".apk"
            MyLoadAsyncTask().execute(path, fileName!!)
        }
        return Service.START_NOT_STICKY
    }

    inner class MyLoadAsyncTask : AsyncTask<String, String, String>() {


        /**
         * Params are the URL and then the file name. Returns the file name on success, or null
         * after a malformed URL or an I/O error, which onPostExecute treats as failure.
         */
        override fun doInBackground(vararg params: String): String? {
            // Runs before the FileOutputStream is opened, so old APKs are gone and the target
            // directory exists.
            checkAndCreateDir()
            try {
                val downloadUrl = params[0]// 服务器上新的apk地址
                val url = URL(downloadUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connect()// 联网获取当前apk url
                val apkLen = conn.contentLength// 获取需要下载apk的总大小
                val input = conn.inputStream

                val file = File(sdcardPath!! + DOWNLOAD_PATH, params[1])

                val out = FileOutputStream(file)
                val bs = ByteArray(1024 * 1024)
                var len = 0
                var sum = 0
                len = input.read(bs)
                while (len > 0) {
                    sum += len
                    // The product is computed as a Long because an Int sum*100 overflows once sum
                    // passes about 21.4 MB. For example, apkLen 2,000,000 and sum 1,048,576 give
                    // 104,857,600 / 2,000,000 = 52.
                    publishProgress("" + sum.toLong() * 100 / apkLen)
                    out.write(bs, 0, len)
                    len = input.read(bs)
                }

                input.close()
                out.flush()
                out.close()
                return params[1]
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        override fun onProgressUpdate(vararg values: String) {
            val percent = Integer.parseInt(values[0])
            // Only multiples of ten refresh the notification, which limits notify calls; for
            // example, 50 is shown and 52 is skipped, so the bar moves in steps.
            if (percent % 10 == 0) {
                builder!!
                        .setProgress(100, Integer.parseInt(values[0]), false)
                        .setContentIntent(null)
                        .setContentInfo(Integer.parseInt(values[0]).toString() + "%")
                // Every notify and cancel here uses id 0, so each update replaces the same
                // notification.
                notificationManager!!.notify(0, builder!!.notification)
            }

        }

        override fun onPreExecute() {
            super.onPreExecute()
            // 开启一个进度条
            builder!!.setProgress(100, 0, false)
            notificationManager!!.notify(0, builder!!.notification)
        }

        /**
         * s is the file name or null. downloadFinish runs first in both cases, so UpdateUtils can
         * start another download afterwards.
         */
        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            UpdateUtils.instance.downloadFinish()
            if (s == null) {
                notificationManager!!.cancel(0)
                stopSelf()
                return
            }
            // 安装程序
            val intent = Intent(Intent.ACTION_VIEW)
            val file = File(sdcardPath!! + DOWNLOAD_PATH, fileName!!)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val contentUri = FileProvider.getUriForFile(applicationContext,
                        AppUtils.getAppPackageName(applicationContext) + ".fileProvider", file)
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // Tapping the finished notification opens the installer again. FLAG_IMMUTABLE is
            // applied from API 23.
            val pendIntent = PendingIntent.getActivity(this@DownloadService, 0, intent, if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
            builder!!.setContentTitle("下载完成")
                    .setContentText("点击安装")
                    .setContentIntent(pendIntent)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false)
            notificationManager!!.notify(0, builder!!.notification)

            // Needed because the activity is started from a Service context rather than an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            this@DownloadService.stopSelf()
        }
    }

    /**
     * Must run before any task callback, since they all dereference builder and
     * notificationManager; onCreate calls it first.
     */
    private fun init() {
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later drop notifications that have no channel. Low importance keeps
            // the frequent progress updates silent.
            notificationManager!!.createNotificationChannel(NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW))
            builder = Notification.Builder(this, CHANNEL_ID)
        } else {
            builder = Notification.Builder(this)
        }
        builder!!.setTicker("正在下载")
                .setContentInfo("")
                .setOngoing(true)
                .setContentTitle("正在下载")
                .setContentIntent(null)
                .setContentText("下载中....")

    }

    /**
     * Clears the download directory if it exists, or creates it with its parents, so each download
     * leaves only the newest APK.
     */
    private fun checkAndCreateDir() {
        val dir = File(sdcardPath!! + DOWNLOAD_PATH)
        if (dir.exists()) {
            deleteAllFiles(dir) // 先删除原目录下的所有文件
        } else {
            dir.mkdirs()
        }
    }

    /**
     * Recursively deletes everything under root but not root itself. Exceptions from delete are
     * swallowed, and listFiles returning null is treated as an empty directory.
     */
    private fun deleteAllFiles(root: File) {
        val files = root.listFiles()
        if (files != null)
            for (f in files) {
                if (f.isDirectory) { // 判断是否为文件夹
                    deleteAllFiles(f)
                    try {
                        f.delete()
                    } catch (e: Exception) {
                    }

                } else {
                    if (f.exists()) { // 判断是否存在
                        deleteAllFiles(f)
                        try {
                            f.delete()
                        } catch (e: Exception) {
                        }

                    }
                }
            }
    }

    private fun getBmp(context: Context, imageRid: Int): Bitmap {
        val res = context.resources
        return BitmapFactory.decodeResource(res, imageRid)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        /**
         * Joined to sdcardPath by plain string concatenation, so the leading and trailing slashes
         * are required.
         */
        private var DOWNLOAD_PATH = "/shz/download/"
        private const val CHANNEL_ID = "download"
    }
}
