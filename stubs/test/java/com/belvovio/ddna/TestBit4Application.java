/*
 * Resets, by reflection, the single ProcessLifecycleOwner's registry, counters and flags and
 * FileProvider's static path cache, then creates each provider the package declares and attaches
 * it (attachInfo also runs its onCreate) before Bit4Application.onCreate.
 */
package com.belvovio.ddna;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Host step, not a stand-in for a library: Android creates the content providers that the manifest declares (the
 * FileProvider, lifecycle-process's initializer) before it calls Application.onCreate; Robolectric's runner creates the
 * application without them. Robolectric uses this class ("Test" + the manifest's application) in its place; it takes
 * that step, and starts afresh the per-process state that those providers keep (the process lifecycle, the FileProvider's
 * paths), as each application here stands for a new process in one JVM.
 */
public class TestBit4Application extends Bit4Application {

    @Override
    public void onCreate() {
        try {
            Object owner = ProcessLifecycleOwner.get();
            set(ProcessLifecycleOwner.class, owner, "mRegistry", new LifecycleRegistry(ProcessLifecycleOwner.get()));
            set(ProcessLifecycleOwner.class, owner, "mStartedCounter", 0);
            set(ProcessLifecycleOwner.class, owner, "mResumedCounter", 0);
            set(ProcessLifecycleOwner.class, owner, "mPauseSent", true);
            set(ProcessLifecycleOwner.class, owner, "mStopSent", true);
            set(FileProvider.class, null, "sCache", new HashMap<>());  // paths of the app folders, which are new
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers)
                ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
