/*
 * Defines the dependency-injection component tree for the application. A singleton root has
 * service and activity-retained children; activity and view-model components sit under
 * activity-retained, view and fragment components under activity, and view-with-fragment under
 * fragment. Each child is attached by a small module that names it as a subcomponent and is
 * installed in the parent. That module binds the child's Builder to the matching framework builder
 * type. Each component class also implements the injector and entry-point interfaces through which
 * the framework reaches it and injects the listed classes.
 */
package com.belvovio.ddna;

import androidx.hilt.lifecycle.ViewModelFactoryModules;

import com.belvovio.ddna.controller.service.SitesListService_GeneratedInjector;
import com.belvovio.ddna.di.entrypoint.LocationHandlerEntryPoint;
import com.belvovio.ddna.di.modules.AppModule;
import com.belvovio.ddna.di.modules.Bit4idMediaServicesModule;
import com.belvovio.ddna.view.FileSignerActivity_GeneratedInjector;
import com.belvovio.ddna.view.graphicsignature.CreatePDFGraphicSignatureActivity_GeneratedInjector;
import com.belvovio.ddna.view.newhome.di.modules.ApiSitesModule;
import com.belvovio.ddna.view.newhome.di.modules.SiteListServiceModule;
import com.belvovio.ddna.view.newhome.di.modules.SitesListModule;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class Bit4Application_HiltComponents {
  /**
   * Only a namespace for the nested types; it is never instantiated.
   */
  private Bit4Application_HiltComponents() {
  }

  /**
   * Installed in SingletonComponent, this module makes ServiceC a child of SingletonC. The binding
   * hands out ServiceC.Builder wherever a ServiceComponentBuilder is requested.
   */
  @Module(
      subcomponents = Bit4Application_HiltComponents.ServiceC.class
  )
  @InstallIn(SingletonComponent.class)
  abstract interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(Bit4Application_HiltComponents.ServiceC.Builder builder);
  }

  /**
   * Attaches ActivityRetainedC under SingletonC, so ActivityRetainedComponentBuilder requests
   * resolve to its Builder.
   */
  @Module(
      subcomponents = Bit4Application_HiltComponents.ActivityRetainedC.class
  )
  @InstallIn(SingletonComponent.class)
  abstract interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(
        Bit4Application_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in the activity-retained component, this module gives each ActivityC that component
   * as parent.
   */
  @Module(
      subcomponents = Bit4Application_HiltComponents.ActivityC.class
  )
  @InstallIn(ActivityRetainedComponent.class)
  abstract interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(Bit4Application_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Also installed in the activity-retained component, so view-model components share a parent
   * with activity components rather than living under an activity.
   */
  @Module(
      subcomponents = Bit4Application_HiltComponents.ViewModelC.class
  )
  @InstallIn(ActivityRetainedComponent.class)
  abstract interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(Bit4Application_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * Places ViewC under ActivityC, letting view-scoped objects reach activity-scoped bindings.
   */
  @Module(
      subcomponents = Bit4Application_HiltComponents.ViewC.class
  )
  @InstallIn(ActivityComponent.class)
  abstract interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(Bit4Application_HiltComponents.ViewC.Builder builder);
  }

  /**
   * Places FragmentC under ActivityC; fragment components can then use everything bound for their
   * activity.
   */
  @Module(
      subcomponents = Bit4Application_HiltComponents.FragmentC.class
  )
  @InstallIn(ActivityComponent.class)
  abstract interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(Bit4Application_HiltComponents.FragmentC.Builder builder);
  }

  /**
   * Installed in FragmentComponent, so view-with-fragment components sit one level below a
   * fragment.
   */
  @Module(
      subcomponents = Bit4Application_HiltComponents.ViewWithFragmentC.class
  )
  @InstallIn(FragmentComponent.class)
  abstract interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(
        Bit4Application_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  @Component(
      modules = {
          ApiSitesModule.class,
          AppModule.class,
          ApplicationContextModule.class,
          Bit4Application_HiltComponents.ActivityRetainedCBuilderModule.class,
          Bit4Application_HiltComponents.ServiceCBuilderModule.class,
          Bit4idMediaServicesModule.class,
          SitesListModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements Bit4Application_GeneratedInjector,
      LocationHandlerEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Service-scoped child of the root that adds SiteListServiceModule's bindings. It implements the
   * injector used for SitesListService.
   */
  @Subcomponent(
      modules = {
          SiteListServiceModule.class
      }
  )
  @ServiceScoped
  public abstract static class ServiceC implements SitesListService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Survives across activity instances and owns the builder modules for activity and view-model
   * components. It also exposes the lifecycle entry point used to manage that retention.
   */
  @Subcomponent(
      modules = {
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Activity-scoped component that carries the fragment and view builder modules and the
   * view-model factory modules. It injects FileSignerActivity and
   * CreatePDFGraphicSignatureActivity.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          Bit4idMediaServicesModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          ViewModelFactoryModules.ActivityModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements FileSignerActivity_GeneratedInjector,
      CreatePDFGraphicSignatureActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * View-model-scoped child of the activity-retained component; it provides the factories that
   * HiltViewModelFactory uses to create view models.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * View-scoped leaf under ActivityC, with no modules of its own.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Fragment-scoped component holding the view-with-fragment builder module and the fragment
   * view-model factory module.
   */
  @Subcomponent(
      modules = {
          ViewWithFragmentCBuilderModule.class,
          ViewModelFactoryModules.FragmentModule.class
      }
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * View-scoped leaf under FragmentC, with no modules of its own.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }
}
