/*
 * Performs the same Base64 Java-serialization round trip as SerializationUtils. Unlike that class,
 * deserializeObject has no null guard, so a null string goes straight to Base64.decode.
 */
package com.belvovio.ddna.controller.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class Serializer {

   /**
     *
     * Serialize the object to a string encoded in Base64
     */
    public static String serializeObject(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try{
            ObjectOutput os = new ObjectOutputStream(out);
            os.writeObject(obj);
            // Flushing before toByteArray moves the stream's buffered bytes into the output array.
            os.flush();
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        }finally{
            out.close();
        }
    }

    /**
     *
     * Deserialize  the object from a string encoded in Base64
     */
    public static Object deserializeObject(String str) throws ClassNotFoundException, IOException {
        // Malformed Base64 makes decode throw IllegalArgumentException before any stream is
        // opened.
        byte[] data = Base64.decode(str, Base64.DEFAULT);
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInput is = null;
        try{
            is = new ObjectInputStream(bis);
            return is.readObject();
        }finally{
            if(is!=null)
                is.close();
        }
    }

}
