/*
 * Dagger module supplying ShopRepository; its scope makes a component reuse one repository instead
 * of creating one per injection.
 */
package so.dian.powerblue.dagger.module

import dagger.Module
import dagger.Provides
import so.dian.powerblue.dagger.annotation.ViewModelScope
import so.dian.powerblue.repository.ShopRepository

@Module
class ViewModelModule() {

    @ViewModelScope
    @Provides
    fun provideShopRepository():ShopRepository{
        return ShopRepository()
    }
}
