/*
 * Narrows loaded objects to Channel. A file holding another type fails with ClassCastException,
 * and a missing file yields null.
 */
package calrarix.keyreplicator.persistence;

import calrarix.keyreplicator.services.domainmodel.Channel;

public class ChannelObjectStorage extends DomainObjectStorage {

	public ChannelObjectStorage(String filename) {
		super(filename);
	}

	@Override
	public Channel load() throws Exception {
		return (Channel)super.load();
	}

	@Override
	public Channel loadForUpdate() throws Exception {
		// The storage lock stays held after this returns, and done() must be called to release it.
		return (Channel)super.loadForUpdate();
	}
}
