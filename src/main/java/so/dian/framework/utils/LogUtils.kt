/*
 * Wraps android.util.Log behind a switch read from AppConfig, appends timestamped lines to a file
 * on external storage, and uploads that file's tail to a server. The object's init block resolves
 * the file path once and reads the switch; log() re-runs the directory and file creation before
 * every write, so a deleted file is recreated. upload() reads the file on a new thread, posts at
 * most its last 3500 characters through CommonApi, deletes the file on success and, for foreground
 * uploads, reports the result in a dialog or toast.
 */
package so.dian.framework.utils

import android.content.Context
import android.os.Environment
import android.text.ClipboardManager
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper

import android.support.v7.app.AlertDialog

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.jvm.JvmStatic

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.api.CommonApi
import so.dian.framework.config.AppConfig

object LogUtils {
  private var logTag = LogUtils::class.java.simpleName
  private val deviceInfo: String? = null
  var logFilePath: String? = null
    private set
  /**
   * Copied from AppConfig.LOG_ENABLE when the object is first used; while false, the level methods
   * print nothing.
   */
  private var logEnable= false

  /**
   * Runs on first access to the object, so the first logging call also creates the directory and
   * file.
   */
  init {
    logTag = LogUtils::class.java.simpleName
    init()
    logEnable = AppConfig.LOG_ENABLE!!
  }

  /**
   * Creates the so.dian directory and then log.txt inside it, each only if absent; an IOException
   * is only printed. Once both exist, a call just recomputes the path.
   */
  private fun init() {
    try {
      var dic = File(Environment.getExternalStorageDirectory().toString() + "/so.dian")
      if (!dic.exists()) {
        val mkdirs = dic.mkdirs()
        Log.e(logTag, "create log dic  " + if (mkdirs) "true" else "false")
      }
      logFilePath = Environment.getExternalStorageDirectory().toString() + "/so.dian/log.txt"
      val logFile = File(logFilePath!!)
      if (!logFile.exists()) {
        val createNewFile = logFile.createNewFile()
        Log.e(logTag, "create log file " + if (createNewFile) "true" else "false")
      }
    } catch (th: IOException) {
      th.printStackTrace()
    }
  }

  /**
   * Each level method uses a String tag as given and otherwise the tag object's fully qualified
   * class name, e.g. passing an Activity tags with its class name.
   */
  @JvmStatic
  fun v(tag: Any, msg: String) {
    if (logEnable) {
      if (tag is String) {
        Log.v(tag.toString(), msg)
      } else {
        Log.v(tag.javaClass.name, msg)
      }
    }
  }

  @JvmStatic
  fun d(tag: Any, msg: String) {
    if (logEnable) {
      if (tag is String) {
        Log.d(tag.toString(), msg)
      } else {
        Log.d(tag.javaClass.name, msg)
      }
    }
  }

  @JvmStatic
  fun i(tag: Any, msg: String) {
    if (logEnable) {
      if (tag is String) {
        Log.i(tag.toString(), msg)
      } else {
        Log.i(tag.javaClass.name, msg)
      }
    }
  }

  @JvmStatic
  fun w(tag: Any, msg: String) {
    if (logEnable) {
      if (tag is String) {
        Log.w(tag.toString(), msg)
      } else {
        Log.w(tag.javaClass.name, msg)
      }
    }
  }

  @JvmStatic
  fun e(tag: Any, msg: String) {
    if (logEnable) {
      if (tag is String) {
        Log.e(tag.toString(), msg)
      } else {
        Log.e(tag.javaClass.name, msg)
      }
    }
  }

  @JvmStatic
  fun e(tag: Any, msg: String, tr: Throwable) {
    if (logEnable) {
      if (tag is String) {
        Log.e(tag.toString(), msg, tr)
      } else {
        Log.e(tag.javaClass.name, msg, tr)
      }
    }
  }

  /**
   * Synchronized so concurrent callers append whole lines in turn. Only the logcat echo depends on
   * logEnable; the file append does not, and the tag never reaches the file.
   */
  @JvmStatic
  @Synchronized
  fun log(tag: String, msg: Any) {
    v(tag, msg.toString())
    try {
      // Recreates the file if it was removed, e.g. after a successful upload deleted it.
      checkFileExist()
      val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS")
      val now = System.currentTimeMillis()
      val str = sdf.format(Date(now))
      // Append mode keeps earlier lines; each new line is the timestamp, three spaces, then
      // msg.toString().
      val out = FileOutputStream(logFilePath!!, true)
      val writer = PrintWriter(out)
      writer.println("$str   $msg")
      writer.flush()
      out.close()
      writer.close()
    } catch (e: Throwable) {
      // Goes through e(), so write failures are invisible when logEnable is false.
      e(logTag, "log to sd error", e)
    }

  }

  private fun checkFileExist() {
    init()
  }

  @JvmStatic
  fun log(msg: Any) {
    log(logTag, msg)
  }

  /**
   * Background mode shows no progress dialog and no result UI.
   */
  @JvmStatic
  fun uploadBackground(context: Context) {
    upload(context, true)
  }

  @JvmStatic
  fun upload(context: Context, isBackground: Boolean) {
    val dlgUtils = ProgressDlgUtils(context)
    if (!isBackground) {
      dlgUtils.showProgressDialog("\u6b63\u5728\u4e0a\u62a5\u65e5\u5fd7\uff0c\u8bf7\u7a0d\u540e\uff5e")
    }
    // A missing file ends the upload without any request.
    val fileIsExists = File(logFilePath!!).exists()
    if (!fileIsExists) {
      dlgUtils.hideProgressDialog()
      return
    }
    Thread(Runnable {
      try {
        val inputStream = FileInputStream(logFilePath!!)
        val reader = BufferedReader(InputStreamReader(inputStream, "utf-8"))
        var line: String? = reader.readLine()
        val builder = StringBuilder()
        while (line != null) {
          builder.append(line)
          // Lines are rejoined with CRLF whatever separators the file held.
          builder.append("\r\n")
          line = reader.readLine()
        }
        var result = builder.toString()
        // only the newest part of the log is uploaded
        if (result.length > 3500) {
          // E.g. a 5000-character log keeps indices 1500 to 4999, the last 3500.
          result = result.substring(result.length - 3500)
        }
        val json = JSONObject()
        // A blank log is replaced by a fixed message, so the request never carries empty text.
        result = if (TextUtils.isEmpty(result.trim { it <= ' ' })) "\u6682\u65e0\u65e5\u5fd7" else result
        RetrofitHelper.getInstance().getApi(CommonApi::class.java).logUpload(result)
                .subscribe({
                  t: Int? ->
                  val fil = File(logFilePath!!)
                  if (fil.exists()) {
                    fil.delete()
                  }
                  if (!isBackground) {
                    if (dlgUtils != null) {
                      dlgUtils.hideProgressDialog()
                      // The dialog embeds t in its message, and its button copies the full log in
                      // builder, not the trimmed 3500 characters, to the clipboard.
                      if (t != null) {
                        AlertDialog.Builder(context)
                                .setMessage("\u6545\u969c\u8bb0\u5f55\u5df2\u63d0\u4ea4\uff0c\u8ffd\u8e2a\u7801\u4e3a" + t + "\u3002\u53e6\u5916\u6545\u969c\u8bb0\u5f55\u5df2\u7c98\u8d34\u81f3\u526a\u5207\u677f\uff0c\u4f60\u53ef\u76f4\u63a5\u7c98\u8d34\u53cd\u9988\u3002")
                                .setPositiveButton("\u786e\u5b9a") { _, _ ->
                                  val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                  clipboard.text = builder.toString()
                                }
                                .setCancelable(false).create()
                                .show()
                      }
                    }
                  }
                }) {

                  // On failure the file is kept, so a later upload sends the same content plus
                  // newer lines.
                  t: Throwable ->
                  if (!isBackground) {
                    if (dlgUtils != null) {
                      dlgUtils.hideProgressDialog()
                      Toast.makeText(context, "\u4e0a\u62a5\u65e5\u5fd7\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff5e\uff0c" + t.message, Toast.LENGTH_SHORT).show()
                    }
                  }
                }
      } catch (e: Exception) {
        // Read errors are only printed.
        e.printStackTrace()
      }
    }).start()
  }
}
