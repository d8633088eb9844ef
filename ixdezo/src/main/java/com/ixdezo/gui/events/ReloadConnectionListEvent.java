/*
 * Event that carries a list of SourceDatabase entries; the list is stored as given by the
 * constructor or setter and returned as is, without copying.
 */
package com.ixdezo.gui.events;

import com.ixdezo.domain.config.SourceDatabase;

import java.util.List;

public class ReloadConnectionListEvent extends GenericEvent {
	List<SourceDatabase> connectionSources;

	public ReloadConnectionListEvent(List<SourceDatabase> connectionSources) {
		this.connectionSources = connectionSources;
	}

	public List<SourceDatabase> getConnectionSources() {
		return connectionSources;
	}

	public void setConnectionSources(List<SourceDatabase> connectionSources) {
		this.connectionSources = connectionSources;
	}

	
}
