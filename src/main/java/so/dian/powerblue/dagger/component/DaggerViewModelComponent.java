/*
 * Builds the dependency graph for three view model types: the Builder supplies a ViewModelModule,
 * the private constructor runs initialize(), and each inject() passes the view model to its
 * members injector. Both injectors share one memoized ShopRepository provider, so every
 * MapViewModel and ShopDetailViewModel injected through one component instance gets the same
 * repository. A separate component made by create() has its own.
 */
package so.dian.powerblue.dagger.component;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import so.dian.powerblue.dagger.module.ViewModelModule;
import so.dian.powerblue.dagger.module.ViewModelModule_ProvideShopRepositoryFactory;
import so.dian.powerblue.module.home.viewmodel.MapViewModel;
import so.dian.powerblue.module.home.viewmodel.MapViewModel_MembersInjector;
import so.dian.powerblue.module.home.viewmodel.ShopDetailViewModel;
import so.dian.powerblue.module.home.viewmodel.ShopDetailViewModel_MembersInjector;
import so.dian.powerblue.module.home.viewmodel.ShopListViewModel;
import so.dian.powerblue.repository.ShopRepository;

public final class DaggerViewModelComponent implements ViewModelComponent {
  private Provider<ShopRepository> provideShopRepositoryProvider;

  private MembersInjector<MapViewModel> mapViewModelMembersInjector;

  private MembersInjector<ShopDetailViewModel> shopDetailViewModelMembersInjector;

  private DaggerViewModelComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static ViewModelComponent create() {
    return new Builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // DoubleCheck calls the module factory on the first get() only and returns that cached
    // instance afterwards, under a lock.
    this.provideShopRepositoryProvider =
        DoubleCheck.provider(
            ViewModelModule_ProvideShopRepositoryFactory.create(builder.viewModelModule));

    // Must come after the provider assignment: create() captures the reference, and run earlier it
    // would capture null.
    this.mapViewModelMembersInjector =
        MapViewModel_MembersInjector.create(provideShopRepositoryProvider);

    this.shopDetailViewModelMembersInjector =
        ShopDetailViewModel_MembersInjector.create(provideShopRepositoryProvider);
  }

  @Override
  public void inject(MapViewModel viewModel) {
    mapViewModelMembersInjector.injectMembers(viewModel);
  }

  @Override
  public void inject(ShopListViewModel viewModel) {
    // This type has no members to inject here, so nothing is assigned.
    MembersInjectors.<ShopListViewModel>noOp().injectMembers(viewModel);
  }

  @Override
  public void inject(ShopDetailViewModel viewModel) {
    shopDetailViewModelMembersInjector.injectMembers(viewModel);
  }

  public static final class Builder {
    private ViewModelModule viewModelModule;

    private Builder() {}

    public ViewModelComponent build() {
      // A missing module is replaced by a default one, so both create() and build() with no setter
      // call work.
      if (viewModelModule == null) {
        this.viewModelModule = new ViewModelModule();
      }
      return new DaggerViewModelComponent(this);
    }

    public Builder viewModelModule(ViewModelModule viewModelModule) {
      // Passing null throws NullPointerException here instead of falling back to the default
      // module.
      this.viewModelModule = Preconditions.checkNotNull(viewModelModule);
      return this;
    }
  }
}
