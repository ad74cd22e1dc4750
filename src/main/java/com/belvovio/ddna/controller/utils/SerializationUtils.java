/*
 * Converts an object graph to Base64 text with Java serialization and back. serialize writes
 * through an ObjectOutputStream into a byte buffer, and deserialize decodes the Base64 and reads
 * one object.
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

public class SerializationUtils {

    /**
     * 
     * Serialize the object on string encoded in Base64  
     */
    public static String serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try{
        	ObjectOutput os = new ObjectOutputStream(out);
	        os.writeObject(obj);
	        // ObjectOutputStream buffers internally, so without this flush toByteArray could miss
	        // the tail of the data.
	        os.flush();
	        // Base64.DEFAULT inserts line breaks, and the DEFAULT decode in deserialize accepts
	        // them.
	        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        }finally{
        	out.close();
        }
        
    }
    
    /**
     *
     * Deserialize  the object from a string encoded in Base64
     */
    public static Object deserialize(String str) throws ClassNotFoundException, IOException {
    	// A null input returns null instead of reaching Base64.decode.
    	if(str==null)
    		return null;
    	
    	ObjectInput is = null;
        try{
        	byte[] data = Base64.decode(str, Base64.DEFAULT);
	        ByteArrayInputStream in = new ByteArrayInputStream(data);
	         is = new ObjectInputStream(in);
	        return is.readObject();
        }finally{
        	if(is!=null)
            	is.close();
        }
            
    }
}
