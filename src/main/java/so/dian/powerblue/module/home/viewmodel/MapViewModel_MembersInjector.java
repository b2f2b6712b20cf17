/*
 * Fills the repository field of a MapViewModel from a Provider given at creation; each
 * injectMembers call asks the provider again, so any sharing of instances is decided by the
 * provider.
 */
package so.dian.powerblue.module.home.viewmodel;

import dagger.MembersInjector;

import javax.inject.Provider;

import so.dian.powerblue.repository.ShopRepository;

public final class MapViewModel_MembersInjector implements MembersInjector<MapViewModel> {
  private final Provider<ShopRepository> shopRespositoryProvider;

  public MapViewModel_MembersInjector(Provider<ShopRepository> shopRespositoryProvider) {
    this.shopRespositoryProvider = shopRespositoryProvider;
  }

  public static MembersInjector<MapViewModel> create(Provider<ShopRepository> shopRespositoryProvider) {
      return new MapViewModel_MembersInjector(shopRespositoryProvider);
  }

  @Override
  public void injectMembers(MapViewModel instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Direct field write, so shopRespository must be non-private and in this package.
    instance.shopRespository = shopRespositoryProvider.get();
  }
}
