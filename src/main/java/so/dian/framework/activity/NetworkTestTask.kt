/*
 * Runs a ping test, then hides the progress dialog and shows the ping result as the message of an
 * alert with one dismissing button.
 */
package so.dian.framework.activity

import android.app.AlertDialog
import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.utils.PingUtils

internal class NetworkTestTask(private val activity: WebActivity, private val progress: ProgressDlgUtils) : Runnable {
    override fun run() {
        val url = PingUtils.pingTest()
        // Dialog calls go through the activity's handler, not the thread running this task.
        activity.handler.post {
            progress.hideProgressDialog()
            AlertDialog.Builder(activity.activity)
                    .setTitle("网络测试")
                    .setMessage(url)
                    .setPositiveButton("确定") { dialog, which -> }
                    .create()
                    .show()
        }
    }
}
