/*
 * Checks that timestamp-provider settings persist. Every repository here is built over a fresh
 * TimestampProviderDataSourceImpl on the application context. A change made through one instance
 * must therefore be visible through another, which is how separate settings screens share the
 * list. It covers adding, renaming by update, marking one last-used, and deleting.
 */
package com.belvovio.ddna.timestamp.data.repository;

import android.content.Context;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The timestamp-provider settings, through the repository the settings screens build. */
@RunWith(RobolectricTestRunner.class)
public class TimestampProviderRepositoryImplTest {
    /**
     * One Context for every data source, so all instances read and write the same stored settings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A new instance per call. No in-memory state is shared, and each assertion reads what was
     * persisted.
     */
    private TimestampProviderRepository repository() {
        return new TimestampProviderRepositoryImpl(new TimestampProviderDataSourceImpl(app));
    }

    @Test
    public void providersAreAddedRenamedMarkedLastUsedAndRemovedAcrossScreens() {
        // Robolectric gives each test a fresh application, so the store starts empty.
        assertEquals(0, repository().count());
        repository().add(new TimestampProviderModel("A", "http://127.0.0.1:8765/tsa", "u", "p", "1.2.3", false, false));
        // Username, password and the third string may be null. The provider is still stored and
        // counted.
        repository().add(new TimestampProviderModel("B", "http://127.0.0.1:8765/tsb", null, null, null, false, false));
        TimestampProviderRepository other = repository();
        assertEquals(2, other.count());
        assertEquals("u", other.get("A").getUsername());

        // update looks the entry up by its old name "B" and replaces it with "C", returning true
        // when the name was found.
        assertTrue(other.update("B", new TimestampProviderModel("C", "http://127.0.0.1:8765/tsc", null, null, null, false, false)));
        other.setLastUsedProvider(other.get("C"));
        // The last-used marker is stored by the provider's data, so a fresh repository resolves it
        // to C's URL.
        assertEquals("http://127.0.0.1:8765/tsc", repository().getLastUsedProvider().getUrl());

        repository().delete("C");
        TimestampProviderRepository after = repository();
        assertEquals(1, after.count());
        assertEquals("A", after.getAll().get(0).getName());
        // Deleting the provider that was last used leaves no last-used provider, rather than a
        // dangling one.
        assertNull(after.getLastUsedProvider());
    }
}
