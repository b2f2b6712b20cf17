/*
 * Dagger component built from ViewModelModule that injects the map, shop list and shop detail view
 * models; sharing ViewModelScope with the repository provider, one component instance hands all of
 * them the same ShopRepository.
 */
package so.dian.powerblue.dagger.component

import dagger.Component
import so.dian.powerblue.dagger.annotation.ViewModelScope
import so.dian.powerblue.dagger.module.ViewModelModule
import so.dian.powerblue.module.home.viewmodel.MapViewModel
import so.dian.powerblue.module.home.viewmodel.ShopDetailViewModel
import so.dian.powerblue.module.home.viewmodel.ShopListViewModel

@ViewModelScope
@Component(modules = [
    ViewModelModule::class
])
/**
 * 请求站点服务接口的ViewModel依赖注入
 */
interface ViewModelComponent {

    fun inject(viewmodel: MapViewModel)
    fun inject(viewmodel: ShopListViewModel)
    fun inject(viewmodel: ShopDetailViewModel)
}
