/*
 * Function object that fetches the activity-scoped MapViewModel. Repeated calls on the same
 * activity return the same instance.
 */
package so.dian.powerblue.module.home.activity

import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.FragmentActivity

import so.dian.powerblue.module.home.viewmodel.MapViewModel

class MapActivityViewModelInitializer(private val activity: FragmentActivity) : () -> MapViewModel {
    override fun invoke() = ViewModelProviders.of(activity).get(MapViewModel::class.java)
}
