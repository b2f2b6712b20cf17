/*
 * Decides whether to offer an app update and starts the APK download through DownloadService.
 * updateVersion compares the installed version code with UpdateInfo. It then shows a browser
 * dialog, a forced dialog or a cancelable dialog, and allowShowUpgradeDialog throttles the
 * optional one with a twelve-hour rule kept in shared preferences. The downloading flag on the
 * single shared instance blocks repeated starts, and DownloadService clears it through
 * downloadFinish. destroy removes the DownloadManager ids collected in KEEPS.
 */
package so.dian.framework.download

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.widget.TextView
import android.widget.Toast

import com.alibaba.fastjson.JSONException

import java.util.HashSet

import so.dian.common.utils.AppUtils
import so.dian.framework.bean.UpdateInfo
import so.dian.framework.module.Router

class UpdateUtils private constructor() {
    /**
     * True from a confirm click until DownloadService reports completion; it keeps a second
     * download from starting.
     */
    internal var downloading: Boolean = false


    fun downloadFinish() {
        downloading = false
    }

    /**
     * showHint forces the dialog and also reports when the app is already current. openBrowser
     * sends the user to info.url instead of downloading.
     */
    fun updateVersion(activity: Activity, showHint: Boolean,
                      openBrowser: Boolean, info: UpdateInfo) {
        // 检查数据
        try {
            val localCode = AppUtils.getVersionCode(activity)
            val newVersion = info.url
            // An equal or higher local code means there is no update; for example, local 12
            // against remote 12 returns here.
            if (localCode >= info.versionNumber) {
                if (showHint)
                    Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                return
            }
            if (openBrowser) {
                AlertDialog.Builder(activity).setTitle("新版本升级")
                        .setMessage(info.message)
                        .setPositiveButton("确定") { dialog, which -> openOfficialWebsiteByBrowser(info.url) }
                        .setNegativeButton("取消", null)
                        .create()
                        .show()
                return
            } else if (showHint || info.type == 2 || allowShowUpgradeDialog(activity, info.versionNumber, localCode)) {
                val upgradeTip = info.message
                val positiveListener = DialogInterface.OnClickListener { dialog, which ->
                    if (!downloading) {
                        downloading = true
                        download(activity, newVersion)
                    }
                }
                val negativeListener = DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }
                val alert: AlertDialog
                // type 2 是强制更新, 不提供取消按钮
                if (info.type == 2) {
                    alert = AlertDialog.Builder(activity)
                            .setTitle("版本更新").setMessage(upgradeTip)
                            .setPositiveButton("确定", positiveListener)
                            .create()
                } else {
                    alert = AlertDialog.Builder(activity)
                            .setTitle("版本更新")
                            .setMessage(upgradeTip)
                            .setPositiveButton("确定", positiveListener)
                            .setNegativeButton("取消", negativeListener)
                            .create()
                }
                // Not cancelable, so the back key or an outside tap cannot skip a forced update.
                alert.setCancelable(false)
                alert.show()
                // Set after show() because the button exists only from then on. This listener
                // replaces the one given to the builder, so it dismisses the dialog itself and
                // disables the button against repeat taps.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view ->
                    // 正在下载
                    if (view is TextView) {
                        view.setText("正在下载")
                    }
                    view.setEnabled(false)
                    alert.dismiss()
                    if (!downloading) {
                        downloading = true
                        download(activity, newVersion)
                    }
                }
            }
        } catch (je: JSONException) {
            Toast.makeText(activity, je.message, Toast.LENGTH_SHORT).show()
            je.printStackTrace()
        }

    }

    /**
     * Passes the URL as the "url" extra that DownloadService reads in onStartCommand.
     */
    fun download(context: Context, url: String?): Long {
        val intent = Intent()
        intent.putExtra("url", url)
        intent.setClass(context, DownloadService::class.java)
        context.startService(intent)
        return 0
    }

    private fun openOfficialWebsiteByBrowser(url: String?) {
        Router.sharedRouter().openExternal(url!!)
    }

    /**
     * Returns true the first time a given remote versionCode is seen and stores it with the
     * current time. After that it returns true only once at least 12 hours (43,200,000 ms) have
     * passed since the stored time, and then refreshes that time. For example, 13 hours gives
     * 46,800,000 ms and returns true, while 5 hours returns false.
     */
    private fun allowShowUpgradeDialog(context: Context, versionCode: Int, curVersion: Int): Boolean {
        val oldCode = context.getSharedPreferences(context.packageName, Activity.MODE_PRIVATE).getInt("versionCode", -1)
        if (versionCode > curVersion) {
            if (versionCode != oldCode) {
                val editor = context.getSharedPreferences(context.packageName, Activity.MODE_PRIVATE).edit()
                editor.putInt("versionCode", versionCode)
                editor.putLong("timestamp", System.currentTimeMillis())
                editor.apply()
                return true
            }
            val divider = 1000 * 60 * 60 * 12
            // 判断是否满足12小时, 免打扰设定
            val oldTimestamp = context.getSharedPreferences(context.packageName, Activity.MODE_PRIVATE).getLong("timestamp", 0)
            val curTimestamp = System.currentTimeMillis()
            val timeDiff = curTimestamp - oldTimestamp
            // A negative difference, which happens when the clock was set back, falls through,
            // stores the current time and returns false, so the wait starts again from now.
            if (timeDiff < divider && timeDiff >= 0) {
                return false
            }
            val editor = context.getSharedPreferences(context.packageName, Activity.MODE_PRIVATE).edit()
            editor.putLong("timestamp", curTimestamp)
            editor.apply()
            return timeDiff >= divider
        }
        return false

    }

    fun destroy(context: Context) {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Iterates over a copy so that removing from KEEPS inside the loop cannot throw
        // ConcurrentModificationException.
        for (id in KEEPS.toList()) {
            manager.remove(id)
            KEEPS.remove(id)
        }

    }

    companion object {
        private var _updateUtil: UpdateUtils? = null
        private val TAG = "UpdateUtils"
        internal val KEEPS: MutableSet<Long> = HashSet()

        /**
         * Created on first access. Java callers see this getter as sharedInstance, and getInstance
         * returns the same object.
         */
        @get:JvmName("sharedInstance")
        val instance: UpdateUtils
            get() {
                if (_updateUtil == null) {
                    _updateUtil = UpdateUtils()
                }
                return _updateUtil!!
            }

        @JvmStatic
        fun getInstance(): UpdateUtils {
            return instance
        }
    }
}
