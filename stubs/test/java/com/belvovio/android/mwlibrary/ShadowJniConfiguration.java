// Stands in for the two JNI functions of the native middleware `mwlibrary` (libmwlibrary.so, not in the tree) under
// Robolectric: Pkcs11_JNA.JniConfiguration.NativeInitialize / NativeRelease. The PKCS#11 module that Pkcs11_JNA then
// binds by JNA under the name "mwlibrary" is a real one named at run time: the System property mwlibrary.module (or
// the environment variable MWLIBRARY_MODULE) gives its path, e.g. Debian SoftHSM2's /usr/lib/softhsm/libsofthsm2.so
// (with SOFTHSM2_CONF naming its token directory). NativeInitialize links that file as libmwlibrary.so in a folder
// of its own and puts the folder on JNA's search path for "mwlibrary"; NativeRelease unloads the module. The date
// restriction stays in force: with it on, NativeInitialize receives the licence text (license.conf), which only the
// closed middleware can check, so this stand-in refuses to load the module, as the middleware does without a licence.
package com.belvovio.android.mwlibrary;

import android.content.Context;
import android.content.res.AssetManager;

import com.sun.jna.NativeLibrary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@Implements(className = "com.belvovio.android.mwlibrary.Pkcs11_JNA$JniConfiguration", isInAndroidSdk = false)
public class ShadowJniConfiguration {
    private static final String NAME = "mwlibrary";
    private static Path linkedModule;

    @Implementation
    protected static synchronized Object NativeInitialize(Context context, AssetManager asset, byte[] configuration) {
        if (configuration.length > 0) {
            throw new UnsatisfiedLinkError("mwlibrary: no valid licence for the date restriction");
        }
        String module = System.getProperty("mwlibrary.module", System.getenv("MWLIBRARY_MODULE"));
        if (module == null) {
            throw new UnsatisfiedLinkError("No PKCS#11 module: set -Dmwlibrary.module=<path of a PKCS#11 library>");
        }
        Path target = Paths.get(module).toAbsolutePath();
        if (target.equals(linkedModule)) return null;
        try {
            Path dir = Files.createTempDirectory(NAME);
            Path link = Files.createSymbolicLink(dir.resolve(System.mapLibraryName(NAME)), target);
            link.toFile().deleteOnExit();
            dir.toFile().deleteOnExit();
            NativeLibrary.addSearchPath(NAME, dir.toString());
        } catch (IOException e) {
            throw new UnsatisfiedLinkError("Cannot link " + target + ": " + e);
        }
        linkedModule = target;
        return null;
    }

    @Implementation
    protected static synchronized Object NativeRelease() {
        NativeLibrary.getInstance(NAME).dispose();
        return null;
    }
}
