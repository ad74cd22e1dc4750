/*
 * Builds and holds the application's dependency graph. A root singleton component creates the
 * sites API helper, data source and repository on first use and caches them, and it hands out
 * builders for nested components: retained activity, then activity, then fragment, then
 * view-with-fragment, plus service, view and view-model. Each nested builder must be given its one
 * Android object before `build()`. Activities and the sites-list service get their fields filled
 * by member-injection calls that read the cached objects or ask module providers. Every provider
 * that needs a `Context` or `Application` reads it from the single `ApplicationContextModule`
 * passed to the root builder.
 */
package com.belvovio.ddna;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.hilt.lifecycle.ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory;
import androidx.hilt.lifecycle.ViewModelFactoryModules_FragmentModule_ProvideFactoryFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.belvovio.bms.bit4locationmanager.Bit4LocationManager;
import com.belvovio.ddna.controller.service.SitesListService;
import com.belvovio.ddna.controller.service.SitesListService_MembersInjector;
import com.belvovio.ddna.di.modules.AppModule;
import com.belvovio.ddna.di.modules.Bit4idMediaServicesModule;
import com.belvovio.ddna.di.modules.Bit4idMediaServicesModule_ProvideLocationServiceFactory;
import com.belvovio.ddna.view.FileSignerActivity;
import com.belvovio.ddna.view.FileSignerActivity_MembersInjector;
import com.belvovio.ddna.view.graphicsignature.CreatePDFGraphicSignatureActivity;
import com.belvovio.ddna.view.graphicsignature.CreatePDFGraphicSignatureActivity_MembersInjector;
import com.belvovio.ddna.view.newhome.data.interfaces.SitesDataSource;
import com.belvovio.ddna.view.newhome.di.modules.ApiSitesModule;
import com.belvovio.ddna.view.newhome.di.modules.ApiSitesModule_ProvidesApiHelperFactory;
import com.belvovio.ddna.view.newhome.di.modules.SiteListServiceModule_ProvideDownloadSitesListUseCaseFactory;
import com.belvovio.ddna.view.newhome.di.modules.SiteListServiceModule_ProvideGetLastModifiedUseCaseFactory;
import com.belvovio.ddna.view.newhome.di.modules.SitesListModule;
import com.belvovio.ddna.view.newhome.di.modules.SitesListModule_ProvidesSitesDataSourceFactory;
import com.belvovio.ddna.view.newhome.di.modules.SitesListModule_ProvidesSitesRepositoryFactory;
import com.belvovio.ddna.view.newhome.network.api.DownloadSitesApiHelper;
import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository;
import com.belvovio.ddna.view.newhome.usecases.DownloadSitesListUseCase;
import com.belvovio.ddna.view.newhome.usecases.GetLastModifiedUseCase;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.MemoizedSentinel;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Root component, obtained only through `builder()`; the repository chain is not built at
 * construction but on the first `sitesRepository()` call.
 */
public final class DaggerBit4Application_HiltComponents_SingletonC extends Bit4Application_HiltComponents.SingletonC {
  /**
   * Source of every `Context` and `Application` handed to providers here; set once in the
   * constructor and never null, because `build()` refuses a builder without it.
   */
  private final ApplicationContextModule applicationContextModule;

  /**
   * Each memoized field starts as its own `MemoizedSentinel` and is replaced by the real object
   * the first time its accessor runs, so a sentinel means "not built yet"; `volatile` lets a
   * thread that reads the field without locking see the fully published object.
   */
  private volatile Object downloadSitesApiHelper = new MemoizedSentinel();

  private volatile Object sitesDataSource = new MemoizedSentinel();

  private volatile Object sitesRepository = new MemoizedSentinel();

  private DaggerBit4Application_HiltComponents_SingletonC(
      ApplicationContextModule applicationContextModuleParam) {
    this.applicationContextModule = applicationContextModuleParam;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Double-checked lazy creation: the first read takes no lock, and only while the field still
   * holds the sentinel does the method lock and read again, so two threads that both saw the
   * sentinel cannot each build a helper.
   */
  private DownloadSitesApiHelper downloadSitesApiHelper() {
    Object local = downloadSitesApiHelper;
    if (local instanceof MemoizedSentinel) {
      // The lock is the sentinel object itself, so each memoized field has its own monitor and the
      // accessors do not block one another.
      synchronized (local) {
        local = downloadSitesApiHelper;
        if (local instanceof MemoizedSentinel) {
          local = ApiSitesModule_ProvidesApiHelperFactory.providesApiHelper(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
          // `reentrantCheck` returns the new instance if the field still holds the sentinel, but
          // throws `IllegalStateException` if a reentrant call from inside the provider already
          // stored a different object.
          downloadSitesApiHelper = DoubleCheck.reentrantCheck(downloadSitesApiHelper, local);
        }
      }
    }
    return (DownloadSitesApiHelper) local;
  }

  /**
   * Needs the API helper, so the first call builds it inside this field's lock; locks are
   * therefore always taken in the order repository, data source, helper, never in reverse.
   */
  private SitesDataSource sitesDataSource() {
    Object local = sitesDataSource;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = sitesDataSource;
        if (local instanceof MemoizedSentinel) {
          local = SitesListModule_ProvidesSitesDataSourceFactory.providesSitesDataSource(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule), downloadSitesApiHelper());
          sitesDataSource = DoubleCheck.reentrantCheck(sitesDataSource, local);
        }
      }
    }
    return (SitesDataSource) local;
  }

  @Override
  public SitesRepository sitesRepository() {
    Object local = sitesRepository;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = sitesRepository;
        if (local instanceof MemoizedSentinel) {
          local = SitesListModule_ProvidesSitesRepositoryFactory.providesSitesRepository(sitesDataSource());
          sitesRepository = DoubleCheck.reentrantCheck(sitesRepository, local);
        }
      }
    }
    return (SitesRepository) local;
  }

  @Override
  public void injectBit4Application(Bit4Application application) {
  }

  @Override
  public Bit4LocationManager locationService() {
    return Bit4idMediaServicesModule_ProvideLocationServiceFactory.provideLocationService(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
  }

  @Override
  public ActivityRetainedComponentBuilder retainedComponentBuilder() {
    // A new builder per call, so each retained-activity scope gets its own component.
    return new ActivityRetainedCBuilder();
  }

  @Override
  public ServiceComponentBuilder serviceComponentBuilder() {
    return new ServiceCBuilder();
  }

  /**
   * Only `applicationContextModule` must be supplied; the other setters accept a module but this
   * component's providers are called statically and never read it.
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Rejects null with an exception, then returns the builder without storing the module.
     */
    @Deprecated
    public Builder apiSitesModule(ApiSitesModule apiSitesModule) {
      Preconditions.checkNotNull(apiSitesModule);
      return this;
    }

    @Deprecated
    public Builder appModule(AppModule appModule) {
      Preconditions.checkNotNull(appModule);
      return this;
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    @Deprecated
    public Builder bit4idMediaServicesModule(Bit4idMediaServicesModule bit4idMediaServicesModule) {
      Preconditions.checkNotNull(bit4idMediaServicesModule);
      return this;
    }

    @Deprecated
    public Builder sitesListModule(SitesListModule sitesListModule) {
      Preconditions.checkNotNull(sitesListModule);
      return this;
    }

    public Bit4Application_HiltComponents.SingletonC build() {
      // Throws `IllegalStateException` if `applicationContextModule(...)` was never called, before
      // any component exists.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new DaggerBit4Application_HiltComponents_SingletonC(applicationContextModule);
    }
  }

  /**
   * Each `build()` yields a fresh retained component with its own lazily created lifecycle.
   */
  private final class ActivityRetainedCBuilder implements Bit4Application_HiltComponents.ActivityRetainedC.Builder {
    @Override
    public Bit4Application_HiltComponents.ActivityRetainedC build() {
      return new ActivityRetainedCImpl();
    }
  }

  /**
   * `checkNotNull` rejects a null activity at once, and `build()` rejects an activity that was
   * never set.
   */
  private final class ActivityCBuilder implements Bit4Application_HiltComponents.ActivityC.Builder {
    private Activity activity;

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public Bit4Application_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(activity);
    }
  }

  private final class ViewWithFragmentCBuilder implements Bit4Application_HiltComponents.ViewWithFragmentC.Builder {
    private View view;

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public Bit4Application_HiltComponents.ViewWithFragmentC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(view);
    }
  }

  private final class ViewCBuilder implements Bit4Application_HiltComponents.ViewC.Builder {
    private View view;

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public Bit4Application_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(view);
    }
  }

  /**
   * A new instance of this builder goes into each view-model factory created by the activity and
   * fragment components.
   */
  private final class ViewModelCBuilder implements Bit4Application_HiltComponents.ViewModelC.Builder {
    private SavedStateHandle savedStateHandle;

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public Bit4Application_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      return new ViewModelCImpl(savedStateHandle);
    }
  }

  private final class ServiceCBuilder implements Bit4Application_HiltComponents.ServiceC.Builder {
    private Service service;

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public Bit4Application_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(service);
    }
  }

  private final class ViewWithFragmentCImpl extends Bit4Application_HiltComponents.ViewWithFragmentC {
    private ViewWithFragmentCImpl(View viewParam) {

    }
  }

  private final class ViewCImpl extends Bit4Application_HiltComponents.ViewC {
    private ViewCImpl(View viewParam) {

    }
  }

  /**
   * Caches both use cases per service component, so repeated injection through the same component
   * reuses them, while both wrap the one root `sitesRepository()`.
   */
  private final class ServiceCImpl extends Bit4Application_HiltComponents.ServiceC {
    private volatile Object getLastModifiedUseCase = new MemoizedSentinel();

    private volatile Object downloadSitesListUseCase = new MemoizedSentinel();

    private ServiceCImpl(Service serviceParam) {

    }

    /**
     * Same locking pattern as the root accessors; the repository comes from the enclosing
     * singleton component, so it may build the whole repository chain on first use.
     */
    private GetLastModifiedUseCase getLastModifiedUseCase() {
      Object local = getLastModifiedUseCase;
      if (local instanceof MemoizedSentinel) {
        synchronized (local) {
          local = getLastModifiedUseCase;
          if (local instanceof MemoizedSentinel) {
            local = SiteListServiceModule_ProvideGetLastModifiedUseCaseFactory.provideGetLastModifiedUseCase(sitesRepository());
            getLastModifiedUseCase = DoubleCheck.reentrantCheck(getLastModifiedUseCase, local);
          }
        }
      }
      return (GetLastModifiedUseCase) local;
    }

    /**
     * Built independently of the other use case but from the same shared repository instance.
     */
    private DownloadSitesListUseCase downloadSitesListUseCase() {
      Object local = downloadSitesListUseCase;
      if (local instanceof MemoizedSentinel) {
        synchronized (local) {
          local = downloadSitesListUseCase;
          if (local instanceof MemoizedSentinel) {
            local = SiteListServiceModule_ProvideDownloadSitesListUseCaseFactory.provideDownloadSitesListUseCase(sitesRepository());
            downloadSitesListUseCase = DoubleCheck.reentrantCheck(downloadSitesListUseCase, local);
          }
        }
      }
      return (DownloadSitesListUseCase) local;
    }

    @Override
    public void injectSitesListService(SitesListService sitesListService) {
      injectSitesListService2(sitesListService);
    }

    /**
     * Sets the last-modified use case first, then the download use case; each call creates its use
     * case only if this component has not cached it yet.
     */
    private SitesListService injectSitesListService2(SitesListService instance) {
      SitesListService_MembersInjector.injectGetLastModifiedUseCase(instance, getLastModifiedUseCase());
      SitesListService_MembersInjector.injectDownloadSitesListUseCase(instance, downloadSitesListUseCase());
      return instance;
    }
  }

  /**
   * A single retained component serves every activity component it builds, so all of them see one
   * lifecycle object.
   */
  private final class ActivityRetainedCImpl extends Bit4Application_HiltComponents.ActivityRetainedC {
    private volatile Object lifecycle = new MemoizedSentinel();

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder();
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      // The memoized field is typed `Object`, so the cast restores the lifecycle type.
      return (ActivityRetainedLifecycle) lifecycle();
    }

    /**
     * Created once per retained component with the same sentinel-and-lock pattern as the root
     * accessors.
     */
    private Object lifecycle() {
      Object local = lifecycle;
      if (local instanceof MemoizedSentinel) {
        synchronized (local) {
          local = lifecycle;
          if (local instanceof MemoizedSentinel) {
            local = ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();
            lifecycle = DoubleCheck.reentrantCheck(lifecycle, local);
          }
        }
      }
      return local;
    }
  }

  /**
   * The saved-state handle is accepted but not kept, since no view model in the map needs it.
   */
  private final class ViewModelCImpl extends Bit4Application_HiltComponents.ViewModelC {
    private ViewModelCImpl(SavedStateHandle savedStateHandleParam) {

    }

    @Override
    public Map<String, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Empty map: no view models are bound here, so the factories fall back to their default
      // providers.
      return Collections.<String, javax.inject.Provider<ViewModel>>emptyMap();
    }
  }

  /**
   * Keeps the activity so the default activity view-model factory can be tied to it.
   */
  private final class ActivityCImpl extends Bit4Application_HiltComponents.ActivityC {
    private final Activity activity;

    private ActivityCImpl(Activity activityParam) {
      this.activity = activityParam;
    }

    @Override
    public void injectFileSignerActivity(FileSignerActivity fileSignerActivity) {
      injectFileSignerActivity2(fileSignerActivity);
    }

    @Override
    public void injectCreatePDFGraphicSignatureActivity(
        CreatePDFGraphicSignatureActivity createPDFGraphicSignatureActivity) {
      injectCreatePDFGraphicSignatureActivity2(createPDFGraphicSignatureActivity);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Combines the `Application`, an empty key set, a fresh view-model builder and the single
      // default activity factory; the fragment factory set is empty because no fragment exists at
      // this level.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ApplicationContextModule_ProvideApplicationFactory.provideApplication(applicationContextModule), getViewModelKeys(), new ViewModelCBuilder(), getDefaultActivityViewModelFactorySet(), Collections.emptySet());
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder();
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder();
    }

    private Set<String> getViewModelKeys() {
      return Collections.<String>emptySet();
    }

    private ViewModelProvider.Factory getActivityViewModelProviderFactory() {
      // The empty map means the default factory gets no extra view-model bindings.
      return ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory.provideFactory(activity, ApplicationContextModule_ProvideApplicationFactory.provideApplication(applicationContextModule), Collections.emptyMap());
    }

    private Set<ViewModelProvider.Factory> getDefaultActivityViewModelFactorySet() {
      return Collections.singleton(getActivityViewModelProviderFactory());
    }

    /**
     * Not cached: each injection asks the provider again with the application context.
     */
    private Bit4LocationManager bit4LocationManager() {
      return Bit4idMediaServicesModule_ProvideLocationServiceFactory.provideLocationService(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * Fills only the location-service member; returns the same instance for chaining.
     */
    private FileSignerActivity injectFileSignerActivity2(FileSignerActivity instance) {
      FileSignerActivity_MembersInjector.injectLocationService(instance, bit4LocationManager());
      return instance;
    }

    /**
     * Same injection as the file-signer activity: one location-service field from a fresh provider
     * call.
     */
    private CreatePDFGraphicSignatureActivity injectCreatePDFGraphicSignatureActivity2(
        CreatePDFGraphicSignatureActivity instance) {
      CreatePDFGraphicSignatureActivity_MembersInjector.injectLocationService(instance, bit4LocationManager());
      return instance;
    }

    /**
     * Inner to the activity component so fragment components can reach that activity's factory set
     * and the root module.
     */
    private final class FragmentCBuilder implements Bit4Application_HiltComponents.FragmentC.Builder {
      private Fragment fragment;

      @Override
      public FragmentCBuilder fragment(Fragment fragment) {
        this.fragment = Preconditions.checkNotNull(fragment);
        return this;
      }

      @Override
      public Bit4Application_HiltComponents.FragmentC build() {
        Preconditions.checkBuilderRequirement(fragment, Fragment.class);
        return new FragmentCImpl(fragment);
      }
    }

    /**
     * Keeps the fragment so a fragment-bound default view-model factory can be made.
     */
    private final class FragmentCImpl extends Bit4Application_HiltComponents.FragmentC {
      private final Fragment fragment;

      private FragmentCImpl(Fragment fragmentParam) {
        this.fragment = fragmentParam;
      }

      @Override
      public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        // Unlike the activity version, both factory sets are filled: the enclosing activity's
        // default set via `ActivityCImpl.this`, and this fragment's own.
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ApplicationContextModule_ProvideApplicationFactory.provideApplication(applicationContextModule), getViewModelKeys(), new ViewModelCBuilder(), ActivityCImpl.this.getDefaultActivityViewModelFactorySet(), getDefaultFragmentViewModelFactorySet());
      }

      @Override
      public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
        return new ViewWithFragmentCBuilder();
      }

      private ViewModelProvider.Factory getViewModelProviderFactory() {
        // Same shape as the activity factory but bound to the fragment, also with no extra
        // bindings.
        return ViewModelFactoryModules_FragmentModule_ProvideFactoryFactory.provideFactory(fragment, ApplicationContextModule_ProvideApplicationFactory.provideApplication(applicationContextModule), Collections.emptyMap());
      }

      private Set<ViewModelProvider.Factory> getDefaultFragmentViewModelFactorySet() {
        return Collections.singleton(getViewModelProviderFactory());
      }

      /**
       * Hides the activity component's method of the same name; both return an empty set, so no
       * view-model keys are registered at either level.
       */
      private Set<String> getViewModelKeys() {
        return Collections.<String>emptySet();
      }
    }
  }
}
