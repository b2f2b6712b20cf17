/*
 * Callback that takes a possibly null ad record and shows or hides the map screen's banner image.
 * For a valid ad it makes the banner visible and loads the ad material with Glide. It also reports
 * the view through the map view model. Finally it wires a click that opens the ad link in the
 * power module and reports the click. A null or invalid ad hides the banner.
 */
package so.dian.powerblue.module.home.activity

import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide

import so.dian.framework.module.ModuleManager
import so.dian.framework.utils.LogUtils
import so.dian.powerblue.R
import so.dian.powerblue.repository.network.observeOnce
import so.dian.powerblue.vo.FoxAdInfo

class MapActivityBannerAdObserver(val activity: MapActivity) : (FoxAdInfo?) -> Unit {
    override fun invoke(it: FoxAdInfo?) {
        if (it != null && it.isValid) {
            activity.findViewById<ImageView>(R.id.ivBannerAd)
                    .visibility = View.VISIBLE
            Glide.with(activity.findViewById<ImageView>(R.id.ivBannerAd))
                    .load(it.adMaterialUrl)
                    .into(activity.findViewById<ImageView>(R.id.ivBannerAd))
            // Report responses are only logged, and observeOnce stops observing after the first
            // value.
            activity.mapViewModel.directCall(it.viewBackUrl!!)
                    .observeOnce(activity) { response -> LogUtils.log(response ?: "") }
            activity.findViewById<ImageView>(R.id.ivBannerAd)
                    .setOnClickListener { _ ->
                        val powerModule = ModuleManager.instance.powerModule!!
                        powerModule.openUrl(it.linkUrl!!)

                        // The click report is sent on every tap, right after the link is opened.
                        activity.mapViewModel.directCall(it.clickBackUrl!!)
                                .observeOnce(activity) { response -> LogUtils.log(response ?: "") }
                    }
        } else {
            activity.findViewById<ImageView>(R.id.ivBannerAd)
                    .visibility = View.GONE
        }
    }
}
