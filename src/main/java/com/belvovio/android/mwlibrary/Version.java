/*
 * Maps a native two-byte version structure for JNA, major byte then minor byte, and prints it as
 * "major.minor", for example "2.20".
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Version extends Structure {
    public byte major;
    public byte minor;

    @Override
    public String toString() {
        return major + "." + minor;
    }

    @Override
    protected List getFieldOrder() {
        ArrayList<String> list = new ArrayList<>();
        String[] fields = {"major", "minor"};
        list.addAll(Arrays.asList(fields));
        return list;
    }
}
