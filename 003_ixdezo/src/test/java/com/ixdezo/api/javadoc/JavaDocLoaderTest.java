package com.ixdezo.api.javadoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdezo.api.IModelAPI;
import com.ixdezo.persistence.ObjectStorage;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The script API documentation that the script editor's autocompletion reads from apidoc.xml in
 * the working directory, the base directory app/ when the program runs.
 */
class JavaDocLoaderTest {

	@Test
	void documentsTheModelApi() throws Exception {
		// Registers the loader's XML names; the module directory holds no apidoc.xml.
		JavaDocLoader.load();
		JavaDoc doc = (JavaDoc) new ObjectStorage("app/apidoc.xml").load();
		JavaDocClass api = doc.getClasses().get(0);
		assertEquals(IModelAPI.class.getName(), api.getFulltype());
		for (Object obj : api.getMethods()) {
			JavaDocMethod m = (JavaDocMethod) obj;
			int params = m.getParams() == null ? 0 : m.getParams().size();
			assertTrue(Arrays.stream(IModelAPI.class.getMethods()).anyMatch(x -> x.getName().equals(m.getName()) && x.getParameterCount() == params), m.getName());
		}
		assertEquals(IModelAPI.class.getDeclaredMethods().length, api.getMethods().size());
	}
}
