/*
 * Checks under Robolectric that creating the PKCS#11 module throws a RuntimeException whose cause
 * is an UnsatisfiedLinkError mentioning the licence, and that it does so on two calls in a row.
 */
package com.belvovio.android.mwlibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Pkcs11FactoryTest {

    /** The date restriction stays on and no licence is shipped: the middleware refuses to load, every time it is asked. */
    @Test
    public void middlewareRefusesToLoadWithoutALicence() {
        // The refusal checked below is only expected with this build flag set, so the test fails
        // first if it is off.
        assertTrue(BuildConfig.ENABLE_DATE_RESTRICTION);
        // A second call shows the refusal is repeated, not a one-time failure followed by success.
        for (int attempt = 0; attempt < 2; attempt++) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> Pkcs11Factory.CreateJPkcs11(RuntimeEnvironment.getApplication()));
            // The cause is the assertion message, so a failure shows what actually came back.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof UnsatisfiedLinkError && e.getCause().getMessage().contains("licence"));
        }
    }
}
