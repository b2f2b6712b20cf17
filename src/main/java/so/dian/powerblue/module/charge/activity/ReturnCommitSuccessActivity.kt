/*
 * Shows the outcome screen after a report, picking a title and message from the intent's
 * actionType extra and copying that title into the toolbar; the back key does nothing, and
 * backHome passes "MapActivity" to AppManager.
 */
package so.dian.powerblue.module.charge.activity

import android.os.Bundle
import android.view.View

import kotlinx.android.synthetic.main.activity_return_commit.*

import so.dian.framework.AppManager
import so.dian.powerblue.R

class ReturnCommitSuccessActivity : CommitSuccessActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_return_commit)
        // A missing extra reads as 0, giving the cancelled-order text, while values other than 0,
        // 1 or 2 keep the layout's own text.
        val actionType = intent.getIntExtra("actionType", 0)
        if (actionType == 1) {
            tvTitle.text = "提交成功"
            tvInfo.text = "工作人员将在24小时内处理\n客服电话：4000000000"
        } else if (actionType == 0) {
            tvTitle.text = "已取消订单"
            tvInfo.text = "设备异常，已为您取消订\n单，不收取任何费用"
        } else if (actionType == 2) {
            tvTitle.text = "已自动退款"
            tvInfo.text = "费用将在0-3个工作日到\n账，按原路退回。"
        }
        mToolbar?.title = tvTitle.text
    }

    fun backHome(view: View) {
        AppManager.instance.finishActivityUtil("MapActivity")
    }

    override fun onBackPressed() {}

    companion object {
        var ROUTE_PATH = "return_commit"
            private set
    }
}
