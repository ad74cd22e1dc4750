/*
 * Works on the objects of one session, identified by its raw handle. Searches and creation both
 * pass their attributes through a Template. Every handle the token returns goes through wrap,
 * which reads CKA_CLASS to choose a certificate, private-key, key or plain wrapper, and that costs
 * two more native calls per object.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;

import java.util.ArrayList;
import java.util.List;

/** The objects of a session: search, create, destroy. */
public class CryptokiObjects {
    private static final int CKO_CERTIFICATE = 1, CKO_PRIVATE_KEY = 3, CKO_SECRET_KEY = 4;
    private final long session;

    CryptokiObjects(long session) {
        this.session = session;
    }

    /** Up to max objects matching all the given attributes. */
    public List<CryptokiObject> find(List<CryptokiAttribute> attributes, int max) {
        NativeLong s = new NativeLong(session);
        Template t = new Template(attributes);
        JPkcs11.check(Pkcs11_JNA.C_FindObjectsInit(s, t, new NativeLong(t.count())));
        LongArray handles = new LongArray(max);
        LongRef found = new LongRef();
        try {
            // A single C_FindObjects call collects at most max handles; any further matches are
            // not returned.
            JPkcs11.check(Pkcs11_JNA.C_FindObjects(s, handles, new NativeLong(max), found));
        } finally {
            // The search is ended even when C_FindObjects fails. The standard allows only one
            // search per session at a time, so a pending search would block the next
            // C_FindObjectsInit.
            Pkcs11_JNA.C_FindObjectsFinal(s);
        }
        List<CryptokiObject> list = new ArrayList<>();
        // found tells how many cells were filled; each handle is narrowed to int for the wrappers.
        for (int i = 0; i < found.value(); i++) list.add(wrap((int) handles.get(i)));
        return list;
    }

    /** The first object matching all the given attributes, or null. */
    public CryptokiObject find(List<CryptokiAttribute> attributes) {
        List<CryptokiObject> list = find(attributes, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public CryptokiObject create(List<CryptokiAttribute> attributes) {
        Template t = new Template(attributes);
        LongRef handle = new LongRef();
        JPkcs11.check(Pkcs11_JNA.C_CreateObject(new NativeLong(session), t, new NativeLong(t.count()), handle));
        return wrap((int) handle.value());
    }

    public void destroy(CryptokiObject object) {
        // Only the token object is removed; the Java wrapper keeps its handle, which is now stale.
        JPkcs11.check(Pkcs11_JNA.C_DestroyObject(new NativeLong(session), new NativeLong(object.handle)));
    }

    /** Wraps a handle in the class that its CKA_CLASS names. */
    private CryptokiObject wrap(int handle) {
        CryptokiAttribute c = new CryptokiObject(handle, session).getAttributes().get(Constants.CKA_CLASS);
        // A missing class attribute or a value that cannot be decoded gives -1, and so a plain
        // CryptokiObject.
        int cls = c == null ? -1 : ulong(c.getValue());
        switch (cls) {
            case CKO_CERTIFICATE: return new X509Certificate(handle, session);
            case CKO_PRIVATE_KEY: return new PrivateKey(handle, session);
            case CKO_SECRET_KEY: return new Key(handle, session);
            default: return new CryptokiObject(handle, session);
        }
    }

    /** Decodes a native-order CK_ULONG value. */
    private static int ulong(byte[] v) {
        // The value must be exactly one native CK_ULONG wide, for example 8 bytes on 64-bit; any
        // other length gives -1.
        if (v == null || v.length != NativeLong.SIZE) return -1;
        Memory m = new Memory(v.length);
        m.write(0, v, 0, v.length);
        return m.getNativeLong(0).intValue();
    }
}
