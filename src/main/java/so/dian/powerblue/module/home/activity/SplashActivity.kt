/*
 * Shows the splash screen with a dark, translucent status bar, then moves on to the map. The
 * splash configuration arrives through SplashViewModel's LiveData. When it carries a picture, the
 * ad image is shown and the move is delayed 2500 ms; otherwise the delay is 500 ms. The delay runs
 * as an Rx timer whose Disposable is kept in two places: in toMapDisposable, so an ad tap can
 * cancel it, and in subs, which is disposed in onDestroy.
 */
package so.dian.powerblue.module.home.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import qiu.niorgai.StatusBarCompat

import so.dian.framework.activity.BaseActivity
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.module.home.viewmodel.SplashViewModel
import so.dian.wecard.lib.base.utils.StatusBarUtils

class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        //暗色状态栏
        StatusBarUtils.StatusBarDarkMode(this)
        StatusBarCompat.translucentStatusBar(this)
        // The view model must exist before observerData subscribes to its LiveData.
        splashViewModel = ViewModelProviders.of(this).get(SplashViewModel::class.java)
        observerData()
    }

    private fun observerData() {
        splashViewModel.splashConfigLiveData.observe(this, Observer { response ->
            //如果有数据
            if (response != null && !TextUtils.isEmpty(response.pic)) {
                findViewById<ImageView>(R.id.ivAd).visibility = View.VISIBLE
                Glide.with(this).load(response.pic).into(findViewById<ImageView>(R.id.ivAd))
                val url = response.url
                if (url != null) {
                    // Tapping the ad cancels the pending timer so gotoMap is not run twice, then
                    // opens the map, finishes and opens the ad link. toMapDisposable is assigned
                    // by delayTimeToMainActivity just below, before any tap can be handled.
                    findViewById<ImageView>(R.id.ivAd).setOnClickListener{
                        toMapDisposable.dispose()
                        val powerModule = ModuleManager.getInstance().getPowerModule()
                        if (powerModule != null) {
                            powerModule.gotoMap()
                            finish()
                            powerModule.openUrl(url)
                        }
                    }
                }
                // The longer delay applies to any shown picture, whether or not it has a url.
                delayTimeToMainActivity(DELAY_HAS_LINK)
                return@Observer
            }

            delayTimeToMainActivity(DELAY_NO_LINK)

        })
    }
    fun delayTimeToMainActivity(time : Long){
        // Each call starts a new timer and overwrites toMapDisposable, while every timer stays in
        // subs. When a timer fires, it opens the map if the power module is available and always
        // finishes this screen; errors from the timer are ignored.
        toMapDisposable = Observable.timer(time, TimeUnit.MILLISECONDS)
                .subscribe({
                    val powerModule = ModuleManager.getInstance().getPowerModule()
                    if (powerModule != null) {
                        powerModule.gotoMap()
                    }
                    finish()
                }) { throwable -> }

        subs.add(toMapDisposable)
    }

    companion object {

        private const val DELAY_HAS_LINK = 2500L
        private const val DELAY_NO_LINK = 500L

        private const val TAG = "SplashActivity"
    }

    private lateinit var splashViewModel: SplashViewModel

    private lateinit var toMapDisposable: Disposable

    private val subs = CompositeDisposable()

    override fun onDestroy() {
        super.onDestroy()
        subs.dispose()
    }
}
