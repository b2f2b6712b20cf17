/*
 * Holds the filter state for a shop list as four independent LiveData values: device type, primary
 * and secondary shop type, and keyword. Each is seeded at construction, so observers get a value
 * straight away.
 */
package so.dian.powerblue.module.home.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData

class ShopListViewModel(application: Application) : AndroidViewModel(application) {
    var deviceTypeLiveData: MutableLiveData<Int?> = MutableLiveData()
    var priShopTypeLiveData: MutableLiveData<Int?> = MutableLiveData()
    var secShopTypeLiveData: MutableLiveData<Int?> = MutableLiveData()
    var keywordLiveData: MutableLiveData<String?> = MutableLiveData()


    init {
        deviceTypeLiveData.value = 0
        priShopTypeLiveData.value = 0
        secShopTypeLiveData.value = -1
        keywordLiveData.value = ""
    }


}
