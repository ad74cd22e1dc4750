/*
 * Base class that keeps an Android Context and the name of a native library. attach stores that
 * name, then loads it through Pkcs11_JNA.loadLibrary inside AccessController.doPrivileged. detach
 * undoes this through Pkcs11_JNA.unloadLibrary.
 */
package com.belvovio.android.mwlibrary;

import android.content.Context;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * PKCS#11 JNA Abstract Interface
 *
 */
@SuppressWarnings("restriction")
abstract class Pkcs11Interface {
	protected String  cryptokilib;
    protected Context context;

    Pkcs11Interface(Context context) throws Pkcs11Exception {
        this.context = context;
    }

    protected void attach(final String cryptokilib) {
		// The name is saved before loading is tried, so getAttachedCryptokiLib returns it even
		// after a failed attach.
		this.cryptokilib=cryptokilib;
		try {
			AccessController.doPrivileged(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
					try {
                        Pkcs11_JNA.loadLibrary(context, cryptokilib, context.getAssets());
					} catch (Exception e) {
						System.out.println("exception "+e.getLocalizedMessage());
						e.printStackTrace(System.out);
						e.printStackTrace();
						// The outer catch takes this exception and wraps it again, so the caller
						// gets a RuntimeException whose cause is this one.
						throw new RuntimeException(e);
					}
					return null;
				}
				
			});
		} catch (Throwable e) {
			System.out.println("exception2 "+e.getLocalizedMessage());
			e.printStackTrace(System.out);
			e.printStackTrace();
			throw new RuntimeException(e);		}
	}
	
	protected void detach() {
		try {
			AccessController.doPrivileged(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    Pkcs11_JNA.unloadLibrary();
                    return null;
                }
				
			});
		} catch (Throwable e) {
			// Failures while unloading are only printed, so detach never throws.
			System.out.println("detach exception2 "+e.getLocalizedMessage());
			e.printStackTrace(System.out);
			e.printStackTrace();
		}
	}
	
	protected String getAttachedCryptokiLib() {
		return this.cryptokilib;
	}
}
