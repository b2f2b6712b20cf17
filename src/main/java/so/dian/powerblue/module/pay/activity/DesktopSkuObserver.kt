/*
 * Reacts to a boolean emitted to it by a LiveData that the activity observes. A true value starts
 * a one-second RxJava timer, then hands off to the pay module using the activity view model's
 * current device info, and closes the activity. A false or null value hides the activity's
 * progress dialog instead. Device info is read from the shared deviceInfoLiveData both before the
 * timer starts and again when it fires.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import so.dian.framework.module.ModuleManager

class DesktopSkuObserver(private val activity: DesktopSkuActivity): Observer<Boolean> {


    override fun onChanged(b: Boolean?) {
        if (b != null && b) {
            // If device info has not arrived yet, a true signal does nothing: there is no
            // navigation and the progress dialog is left as it is.
            if (activity.desktopSkuViewModel!!.deviceInfoLiveData.value == null) return

            // Device info is not captured here; the callback re-reads the LiveData one second
            // later and uses whatever value it holds then.
            Observable.timer(1, TimeUnit.SECONDS)
                    .subscribe(object : Consumer<Long> {
                        override fun accept(l: Long?) {
                            // Device types 16 and 19 connect over BLE; all others go straight to the pay result
                            if (activity.desktopSkuViewModel.deviceInfoLiveData.value!!.deviceType != 16
                                    && activity.desktopSkuViewModel!!.deviceInfoLiveData.value!!.deviceType != 19) {
                                ModuleManager.getInstance().payModule!!
                                        .gotoPayResult(activity.desktopSkuViewModel!!.deviceInfoLiveData.value!!.deviceNo!!)
                                activity.finish()
                            } else {
                                // The first argument is true only when status equals 2; deviceNo,
                                // mac and cmd are all asserted non-null before the call.
                                ModuleManager.getInstance().payModule!!
                                        .gotoBleConnect(
                                                activity.desktopSkuViewModel!!.deviceInfoLiveData.value!!.status == 2
                                                , activity.desktopSkuViewModel.deviceInfoLiveData.value!!.deviceNo!!
                                                , activity.desktopSkuViewModel.deviceInfoLiveData.value!!.mac!!
                                                , activity.desktopSkuViewModel.deviceInfoLiveData.value!!.cmd!!
                                                , activity.desktopSkuViewModel.deviceInfoLiveData.value!!.cmdType)
                                activity.finish()
                            }
                        }
                    }, object : Consumer<Throwable> {
                        // Errors from the timer stream are swallowed, and the activity stays open.
                        override fun accept(t: Throwable?) {
                        }
                    })
        } else {
            activity.mDlgUtil.hideProgressDialog()
        }
    }
}
