/*
 * Adapts the module's provideShopRepository method into a Factory that the component wraps and
 * that the injectors then use.
 */
package so.dian.powerblue.dagger.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import so.dian.powerblue.repository.ShopRepository;

public final class ViewModelModule_ProvideShopRepositoryFactory implements Factory<ShopRepository> {
  private final ViewModelModule module;

  public ViewModelModule_ProvideShopRepositoryFactory(ViewModelModule module) {
    this.module = module;
  }

  @Override
  public ShopRepository get() {
    // There is no caching at this level, because each get() calls the module again. A null result
    // throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideShopRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ShopRepository> create(ViewModelModule module) {
    return new ViewModelModule_ProvideShopRepositoryFactory(module);
  }
}
