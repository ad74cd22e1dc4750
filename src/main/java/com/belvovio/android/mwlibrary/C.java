/*
 * Builds a reverse lookup from constant values to field names by reflection, and formats a value
 * as its name with a prefix stripped, or as an unknown hex marker when no name is known.
 */
package com.belvovio.android.mwlibrary;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/** Helpers naming the int constants of a class. */
public class C {
    /** Maps the value of each public static final int field of c to the field's name. */
    public static Map<Integer, String> createI2SMap(Class<?> c) {
        Map<Integer, String> map = new HashMap<>();
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            if (f.getType() == int.class && Modifier.isPublic(m) && Modifier.isStatic(m) && Modifier.isFinal(m)) {
                try {
                    // getInt(null) works because the field is static; when two constants share a
                    // value, the one getDeclaredFields lists later wins, and that order is
                    // unspecified.
                    map.put(f.getInt(null), f.getName());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }

    /** The name of value i (prefix removed), or "unknown 0x..." when the map has none. */
    public static String i2s(Map<Integer, String> map, String prefix, int i) {
        String s = map.get(i);
        // For example, prefix CKA_ and value 0x2a with no entry give "unknown CKA_0x0000002a".
        if (s == null) return String.format("unknown %s0x%08x", prefix, i);
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }
}
