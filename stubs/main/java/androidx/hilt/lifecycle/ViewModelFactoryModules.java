// Stands in for androidx.hilt:hilt-lifecycle-viewmodel 1.0.0-alpha03 (served only by Google Maven): the two modules
// that the generated Hilt components list. Only their class literals are used (Bit4Application_HiltComponents).
package androidx.hilt.lifecycle;

/**
 * Its nested modules are empty here, unlike the library's Dagger modules.
 */
public final class ViewModelFactoryModules {
    private ViewModelFactoryModules() {
    }

    /** Provides the default view-model factory of an activity. */
    public abstract static class ActivityModule {
    }

    /** Provides the default view-model factory of a fragment. */
    public abstract static class FragmentModule {
    }
}
