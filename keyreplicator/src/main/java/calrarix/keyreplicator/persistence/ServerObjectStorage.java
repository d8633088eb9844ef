/*
 * Adds a fixed list of Channel fields to those the inherited xstream leaves out, and narrows both
 * load methods to return Server. Both load methods get their object from DomainObjectStorage and
 * only cast the result.
 */
package calrarix.keyreplicator.persistence;

import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.Server;

/**
 * Writes channels with the fields below left out, on top of what DomainObjectStorage already
 * omits.
 */
public class ServerObjectStorage extends DomainObjectStorage {
	
	public ServerObjectStorage(String filename) {
		
		// Java requires the superclass constructor to run first, so the inherited xstream is
		// configured before the omissions below are added to it.
		super(filename);
		
		// Field names are matched as strings, so renaming a Channel field needs the same change
		// here.
		xstream.omitField(Channel.class, "target");
		xstream.omitField(Channel.class, "db");
		xstream.omitField(Channel.class, "workerStatus");
		xstream.omitField(Channel.class, "transformers");
		xstream.omitField(Channel.class, "description");
		xstream.omitField(Channel.class, "active");
		xstream.omitField(Channel.class, "host");
		xstream.omitField(Channel.class, "sendWhenReplicating");
		xstream.omitField(Channel.class, "scheduleReplicate");
		xstream.omitField(Channel.class, "scheduleSend");
		xstream.omitField(Channel.class, "scheduleApply");
		xstream.omitField(Channel.class, "scheduleBackupBaselines");
		xstream.omitField(Channel.class, "backupGenerations");
		xstream.omitField(Channel.class, "logLevel");
		xstream.omitField(Channel.class, "hasErrors");
		xstream.omitField(Channel.class, "sendReceiveInitiateReplication");
		xstream.omitField(Channel.class, "sendReceiveInitiateApply");
		xstream.omitField(Channel.class, "sendReceiveInitiateDownload");
		xstream.omitField(Channel.class, "sendReceiveReplicate");
	}

	@Override
	public Server load() throws Exception {
		// A null from the superclass passes through this cast, while any object that is not a
		// Server throws ClassCastException.
		return (Server)super.load();
	}

	@Override
	public Server loadForUpdate() throws Exception {
		// Uses the same cast as load, so the same null and ClassCastException cases apply.
		return (Server)super.loadForUpdate();
	}
}
