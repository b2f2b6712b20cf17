/*
 * Fetches the launch ad configuration once for each ViewModel and publishes it to
 * splashConfigLiveData. The request runs on the IO scheduler, and mapping and delivery happen on
 * the main thread. Observers get one of three results: the first adList entry, a default AdConfig
 * when adList is missing or empty, or null on any failure.
 */
package so.dian.powerblue.module.home.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.util.Log
import com.javalong.rr.api.RetrofitHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.vo.AdConfig

class SplashViewModel(application: Application) : AndroidViewModel(application) {
    internal val splashConfigLiveData: MutableLiveData<AdConfig> = MutableLiveData()

    init {
        // Starting the load in init ties it to the ViewModel's lifetime, so a configuration change
        // that keeps the ViewModel makes no second request.
        loadConfig()
    }

    private fun loadConfig() {
        RetrofitHelper.getInstance()
            .getApi(ServerApi::class.java)
            .loadConfig("https://launch.example/support/applaunch.json")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // containsKey is checked before size, so a response with no adList yields a
                // default AdConfig instead of failing.
                if (it.containsKey("adList") && it.getJSONArray("adList").size != 0) {
                    it.getJSONArray("adList").getObject(0, AdConfig::class.java)
                } else {
                    AdConfig()
                }
            }
            .subscribe({
                this.splashConfigLiveData.value = it
            }, {
                Log.e("AAAAAAA", it.message ?: "")
                // Null marks a failed load and differs from a default AdConfig, which means the
                // load worked but had no ads.
                this.splashConfigLiveData.value = null
            })
    }
}
