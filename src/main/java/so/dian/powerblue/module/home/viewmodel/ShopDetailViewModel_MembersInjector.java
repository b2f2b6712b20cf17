/*
 * Same pattern for ShopDetailViewModel: one Provider stored at construction, read anew on every
 * injectMembers call and written straight into the field.
 */
package so.dian.powerblue.module.home.viewmodel;

import dagger.MembersInjector;

import javax.inject.Provider;

import so.dian.powerblue.repository.ShopRepository;

public final class ShopDetailViewModel_MembersInjector implements MembersInjector<ShopDetailViewModel> {
  private final Provider<ShopRepository> shopRespositoryProvider;

  public ShopDetailViewModel_MembersInjector(Provider<ShopRepository> shopRespositoryProvider) {
    this.shopRespositoryProvider = shopRespositoryProvider;
  }

  public static MembersInjector<ShopDetailViewModel> create(Provider<ShopRepository> shopRespositoryProvider) {
      return new ShopDetailViewModel_MembersInjector(shopRespositoryProvider);
  }

  @Override
  public void injectMembers(ShopDetailViewModel instance) {
    // Null targets throw NullPointerException before the provider is called, so no repository is
    // fetched for them.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.shopRespository = shopRespositoryProvider.get();
  }
}
