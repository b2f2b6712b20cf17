/*
 * Base for the app's screens. Each instance registers with AppManager on create and removes itself
 * on destroy. Resume, pause and touch events go to Bugtags only in debug builds, while
 * MobclickAgent always gets resume and pause. A single reused toast serves each activity.
 */
package so.dian.framework.activity

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.widget.Toast

import com.bugtags.library.Bugtags
import com.umeng.analytics.MobclickAgent

import so.dian.framework.AppManager
import so.dian.framework.config.AppConfig
import so.dian.wecard.lib.base.utils.StatusBarUtils

/**
 * Activity基类
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Becomes true only in onDestroy, after the superclass call.
     */
    private var isFinish = false
    private var mToast: Toast? = null

    private fun setFinish(isFinish: Boolean) {
        this.isFinish = isFinish
    }

    fun isFinish(): Boolean {
        return isFinish
    }

    fun getActivity() : Activity {
        return this
    }

    @get:JvmName("activityProperty")
    val activity: Activity
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paired with the remove in onDestroy, so AppManager holds only activities that are not
        // yet destroyed.
        AppManager.instance.addActivity(this)//入栈
        StatusBarUtils.StatusBarLightMode(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        isFinish = true
        AppManager.instance.remove(this)
    }



    override fun onResume() {
        super.onResume()
        if (AppConfig.DEBUG){
            Bugtags.onResume(this)
        }

        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        if (AppConfig.DEBUG){
            Bugtags.onPause(this)
        }
        MobclickAgent.onPause(this)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    }

    protected fun toast(strId: Int) {
        // One Toast is created lazily with empty text and LENGTH_LONG, then reused. A new message
        // replaces the shown text instead of queueing another toast.
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_LONG)
        }
        mToast!!.setText(strId)
        mToast!!.show()
    }

    protected fun toast(str: String) {
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_LONG)
        }
        mToast!!.setText(str)
        mToast!!.show()
    }

    protected fun handleBack() {
        onBackPressed()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (AppConfig.DEBUG){
            Bugtags.onDispatchTouchEvent(this, ev)
        }
        return super.dispatchTouchEvent(ev)
    }
}
