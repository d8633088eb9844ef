package com.ixdezo.api;

import com.ixdezo.domain.config.Project;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.modelling.diagram.VisualModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Script.
 */
public class Script {

	/** The logger. */
	private static Logger logger = LoggerFactory.getLogger(Application.class);

	/**
	 * Returns the current Application.
	 * 
	 * @return the app
	 */
	public static Application getApp() {
		return Application.getInstance();
	}
	
	/**
	 * Gets the model of the currently opened modelling diagrams in the GUI.
	 *
	 * @return the current VisualModel, or null if no model controller is active.
	 */
	public static VisualModel getCurrentModel() {
		// The null check guards the second call, so no active model controller yields null instead
		// of an exception.
		return getApp().getCurrentModelCtl() != null ? getApp().getCurrentModelCtl().getModel() : null; 
	}

	/**
	 * Gets the current project.
	 *
	 * @return the current project
	 */
	public static Project getCurrentProject() {
		return getApp().getCurrentProject();
	}

	/**
	 * Gets the logger.
	 *
	 * @return the logger
	 */
	public static Logger getLogger() {
		// Registered under the Application class name, so script output shows up under that
		// logger.
		return Script.logger;
	}
	
	/**
	 * Stop.
	 *
	 * @param error the error
	 */
	public static void stop(String error) {
	    // Always throws. No throws clause is declared, so APIException is unchecked and ends the
	    // script unless caught.
	    throw new APIException(error);
	}
}
