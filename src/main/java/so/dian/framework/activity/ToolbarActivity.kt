/*
 * A base screen for subclasses that call setToolbar to install an XDToolbar as the action bar,
 * with a back icon whose tap runs handleBack.
 */
package so.dian.framework.activity

import android.os.Bundle
import android.support.annotation.IdRes

import so.dian.framework.R
import so.dian.framework.view.XDToolbar

abstract class ToolbarActivity : BaseActivity() {
    protected var mToolbar: XDToolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Call this after setContentView, because the toolbar is looked up by id.
     */
    protected fun setToolbar(@IdRes resId: Int) {
        mToolbar = findViewById(resId) as XDToolbar
        mToolbar!!.setNavigationIcon(R.mipmap.black_back)
        setSupportActionBar(mToolbar)
        mToolbar!!.setNavigationOnClickListener { handleBack() }
    }
}
