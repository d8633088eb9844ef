package com.ixdezo.api;

import com.ixdezo.domain.config.SourceScript;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.sql.AbstractScriptMarshaller;
import com.ixdezo.gui.sql.ScriptFileMarshaller;

import java.util.Map;

/**
 * The Class ScriptRunner.
 */
public class ScriptRunner {

	/** The properties. */
	static Map<String, Object> properties = null;
	
	/**
	 * Executes the script with the given properties visible to it; they are cleared afterwards.
	 *
	 * @param source the script source
	 * @param props the properties
	 * @return the model api
	 * @throws Exception the exception
	 */
	public static IModelAPI executeWithProperties(SourceScript source, Map<String, Object> props) throws Exception {
		// Held in a static field that TaskExecutionAPI.getProperties reads, so only one property
		// set is visible at a time.
		properties = props;
		try {
			return execute(source.getPath());
		} finally {
			// Runs even when the script throws, so later runs without properties see an empty map
			// again.
			properties = null;
		}
	}
	
	/**
	 * Execute.
	 *
	 * @param path the path to the script file
	 * @return the model api
	 * @throws Exception the exception
	 */
	public static IModelAPI execute(String path) throws Exception {
		// Runs without a diagram: the script gets a null VisualModel.
		return execute(path, null);
	}

	/**
	 * Execute.
	 *
	 * @param source the script source
	 * @param model the model
	 * @return the model api
	 * @throws Exception the exception
	 */
	public static IModelAPI execute(SourceScript source, VisualModel model) throws Exception {
		String path = source.getPath();
		return execute(path, model);
	}
	
	/**
	 * Execute.
	 *
	 * @param path the path to the script file
	 * @param model the model
	 * @return the model api
	 * @throws Exception the exception
	 */
	public static IModelAPI execute(String path, VisualModel model) throws Exception {
		// Reads the script from disk on every call; nothing is cached between runs.
		AbstractScriptMarshaller marshaller = new ScriptFileMarshaller(path);
		String scriptSource = marshaller.load();

		// Binds to whatever project is current at call time.
		ModelAPIImpl impl = new ModelAPIImpl(Application.getInstance().getCurrentProject(), model);
		impl.execute(scriptSource, path, true);
		
		// Returned only after execute finishes; an exception from the script propagates instead.
		return impl;
	}
	
}
