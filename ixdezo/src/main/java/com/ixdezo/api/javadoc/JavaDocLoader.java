/*
 * Reads the API documentation tree from "apidoc.xml" through ObjectStorage. It registers the
 * annotations of the doc classes on the shared XStream first, so the aliases are known when the
 * file is loaded.
 */
package com.ixdezo.api.javadoc;

import com.ixdezo.persistence.ObjectStorage;

public class JavaDocLoader {

	/**
	 * Runs a load and discards the result.
	 */
	public static void main(String[] arg) throws Exception {
		load();
	}
	
	public static JavaDoc load() throws Exception {
		ObjectStorage xml = new ObjectStorage("apidoc.xml");
		// These registrations must come before xml.load(), otherwise the element aliases are not
		// yet known.
		ObjectStorage.getXStream().processAnnotations(JavaDoc.class);
		ObjectStorage.getXStream().processAnnotations(JavaDocConstructor.class);
		ObjectStorage.getXStream().processAnnotations(JavaDocClass.class);
		ObjectStorage.getXStream().processAnnotations(JavaDocMethod.class);
		ObjectStorage.getXStream().processAnnotations(JavaDocField.class);
		ObjectStorage.getXStream().processAnnotations(JavaDocComment.class);
		
		JavaDoc javadoc = (JavaDoc)xml.load();
		
		return javadoc;
	}
}
