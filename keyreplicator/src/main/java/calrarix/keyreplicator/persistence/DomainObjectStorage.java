/*
 * Sets up the XStream mapping shared by storages of domain objects. Each domain class gets a short
 * lowercase element name, and a few fields are kept out of the XML.
 */
package calrarix.keyreplicator.persistence;

import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.ChannelStatus;
import calrarix.keyreplicator.services.domainmodel.Column;
import calrarix.keyreplicator.services.domainmodel.Database;
import calrarix.keyreplicator.services.domainmodel.DomainObject;
import calrarix.keyreplicator.services.domainmodel.Schedule;
import calrarix.keyreplicator.services.domainmodel.Server;
import calrarix.keyreplicator.services.domainmodel.ServerStatus;
import calrarix.keyreplicator.services.domainmodel.Status;
import calrarix.keyreplicator.services.domainmodel.Table;

public class DomainObjectStorage extends ObjectStorage {

	public DomainObjectStorage(String filename) {
		super(filename);
		
		// Aliases stand in for class names in the XML. Changing an alias stops files written under
		// the old name from being read back.
		addAlias("server", Server.class);
		addAlias("serverstatus", ServerStatus.class);
		addAlias("channel", Channel.class);
		addAlias("channelstatus", ChannelStatus.class);
		addAlias("domainobject", DomainObject.class);
		addAlias("schedule", Schedule.class);
		addAlias("database", Database.class);
		addAlias("status", Status.class);
		addAlias("table", Table.class);
		addAlias("column", Column.class);
		
		// These three fields are neither written to the file nor restored from it on load.
		xstream.omitField(Channel.class, "workerStatus");
		xstream.omitField(Database.class, "availableTables");
		xstream.omitField(DomainObject.class, "isNew");
	}
}
