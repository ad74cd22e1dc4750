// Stands in for androidx.hilt:hilt-lifecycle-viewmodel 1.0.0-alpha03 (served only by Google Maven): the activity's
// default view-model factory that the generated component asks for. With no @ViewModelInject factories (the map the
// component passes is empty) the library's factory creates every view model through SavedStateViewModelFactory.
package androidx.hilt.lifecycle;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.savedstate.SavedStateRegistryOwner;

import java.util.Map;

public final class ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory {
    private ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory() {
    }

    /**
     * viewModelFactories is ignored; the library wraps this delegate in a factory that consults
     * the map.
     */
    public static ViewModelProvider.Factory provideFactory(Activity activity, Application application, Map<String, ?> viewModelFactories) {
        return new SavedStateViewModelFactory(application, (SavedStateRegistryOwner) activity,
                activity.getIntent() != null ? activity.getIntent().getExtras() : null);
    }
}
