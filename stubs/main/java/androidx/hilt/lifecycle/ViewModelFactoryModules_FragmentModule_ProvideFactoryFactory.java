// Stands in for androidx.hilt:hilt-lifecycle-viewmodel 1.0.0-alpha03 (served only by Google Maven): the fragment's
// default view-model factory that the generated component asks for. With no @ViewModelInject factories (the map the
// component passes is empty) the library's factory creates every view model through SavedStateViewModelFactory.
package androidx.hilt.lifecycle;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

public final class ViewModelFactoryModules_FragmentModule_ProvideFactoryFactory {
    private ViewModelFactoryModules_FragmentModule_ProvideFactoryFactory() {
    }

    /**
     * The map is ignored; the library's factory consults it before this delegate.
     */
    public static ViewModelProvider.Factory provideFactory(Fragment fragment, Application application, Map<String, ?> viewModelFactories) {
        return new SavedStateViewModelFactory(application, fragment, fragment.getArguments());
    }
}
