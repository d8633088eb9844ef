/*
 * Reads and writes a script held as the definition of a model object, and routes each save through
 * the modelling controller's command executor.
 */
package com.ixdezo.gui.sql;

import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.gui.command.model.CmdSaveScriptDefinition;
import com.ixdezo.gui.modelling.ModellingCtl;

/**
 * Marshals a sql script from its main definition.
 */
public class ObjectInfoMarshaller extends AbstractScriptMarshaller {

	private ObjectInfo objectInfo;
	private ModellingCtl modellingCtl;
	private SQLExecutor executor;
	
	public ObjectInfoMarshaller(ModellingCtl modellingCtl, ObjectInfo objectInfo) {
		super();
		this.modellingCtl = modellingCtl;
		this.objectInfo = objectInfo;		
	}
	
	@Override
	public String getSource() {
		return "Script";
	}
	
	public ObjectInfo getObjectInfo() {
		return this.objectInfo;
	}

	@Override
	public String load() throws Exception {
		return objectInfo.getDefinition();
	}

	@Override
	public void save(String script) throws Exception {
		// The current definition is read before the command runs and passed along with the new
		// script, so the command carries both the old and the new text.
		CmdSaveScriptDefinition cmd = new CmdSaveScriptDefinition(this.modellingCtl, this.objectInfo, script, this.objectInfo.getDefinition());
		modellingCtl.getActionLog().getModelCommander().execute(cmd);
	}

}
