package com.ixdezo.gui.events;

import com.ixdezo.gui.Application;

public class GenericEvent {
	private Object handler;

	/**
	 * The handler stays registered on the application event bus until it is replaced or this event is finalized.
	 */
	public void setHandler(Object handlerObj) {
		if (this.handler != null) {
			Application.getInstance().getEventBus().unregister(this.handler);
		}
		this.handler = handlerObj;
		Application.getInstance().getEventBus().register(handler);
	}

	@Override
	protected void finalize() throws Throwable {
		// Unregisters the same handler that setHandler registered.
		Application.getInstance().getEventBus().unregister(handler);
	}


}
