/*
 * Makes deep copies of objects in two ways: through one shared DomainObjectStorage, created on the
 * first deepCopyEx call with a non-null object, or through a Java serialization round trip. The
 * lazy variant stores the storage result in gzip-compressed form, and materialize turns that form
 * back into an object, so it relies on the shared storage already existing.
 */
package com.ixdezo.gui.util;

import com.ixdezo.persistence.DomainObjectStorage;
import com.ixdezo.persistence.Gzip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectCloner {

	static DomainObjectStorage cloner = null;
	
	 // so that nobody can accidentally create an ObjectCloner object
  private ObjectCloner(){}
  
  // returns a deep copy of an object
  public static Object deepCopyEx(Object obj) {
	  return deepCopyEx(obj, false, false);
  }
	  
  public static Object deepCopyExLazy(Object obj) {
		  return deepCopyEx(obj, false, true);
  }

  public static Object deepCopyEx(Object obj, boolean debug, boolean lazy) {
	  if (obj != null) {
		  if (cloner == null) {
			try {
				cloner = new DomainObjectStorage(null);
			} catch (Exception e) {
			}
		  }
	  }
	  // A null input skips the storage and yields null.
	  Object res = obj != null ? cloner.deepCopy(obj, debug, lazy) : null;
	  if (lazy) {
		try {
			// In lazy mode the storage result is treated as a String and replaced by its
			// compressed form, which materialize reads back as a byte[].
			res = Gzip.compress((String)res);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	  }
	  return res;
  }

  public static Object materialize(Object obj) throws Exception {
	  String xml = Gzip.decompress((byte[])obj);
	  return cloner.fromXML(xml);
  }
    
  // returns a deep copy of an object
  public static Object deepCopy(Object oldObj) throws Exception
  {
     ObjectOutputStream oos = null;
     ObjectInputStream ois = null;
     try
     {
        ByteArrayOutputStream bos = 
              new ByteArrayOutputStream();
        oos = new ObjectOutputStream(bos);
        // serialize and pass the object
        oos.writeObject(oldObj);
        oos.flush();
        ByteArrayInputStream bin = 
              new ByteArrayInputStream(bos.toByteArray());
        ois = new ObjectInputStream(bin);
        // return the new object
        return ois.readObject();
     }
     finally
     {
        if (oos != null)
           oos.close();
        if (ois != null)
           ois.close();
     }
  }
}
