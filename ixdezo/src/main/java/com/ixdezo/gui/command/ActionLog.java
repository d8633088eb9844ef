/*
 * Gathers undo and redo history for one ModellingCtl: a model-level Commander created here, plus
 * the Commander owned by each diagram's canvas, found through the modelling control. hasItems sums
 * stack sizes across all of them, and clearHistory empties the model commander and each open
 * diagram's commander before refreshing the action-log view and the UI context.
 */
package com.ixdezo.gui.command;

import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.widgets.ribbon.UI;

public class ActionLog {

	private Commander modelCommander;
	private ModellingCtl ctlModelling;
	
	public ActionLog(ModellingCtl ctlModelling) {
		modelCommander = new Commander(ctlModelling);
		this.ctlModelling = ctlModelling;
	}

	
	public boolean hasItems() {
		int items = modelCommander.getRedoCount() + modelCommander.getUndoCount(); 
		// Walks every diagram in the model, not just open ones; a diagram with no canvas adds
		// nothing.
		for (Diagram diagram : ctlModelling.getModel().getDiagrams()) {
			DiagramCanvas canvas = ctlModelling.findDiagramCanvas(diagram);
			if (canvas!=null) {
				Commander commander = canvas.getCommander();
				items += commander.getUndoCount() + commander.getRedoCount();  
			}
		}
		if (items > 0) {
			return true;
		} else {
			return false;
		}
	}
	

	
	public Commander getModelCommander() {
		return modelCommander;
	}

	/**
	 * Returns null when the diagram has no canvas.
	 */
	public Commander getDiagramCommander(Diagram diagram) {
		Commander commander = null;
		DiagramCanvas canvas = ctlModelling.findDiagramCanvas(diagram);
		if (canvas!=null) {
			commander = canvas.getCommander(); 
		}
		return commander;
	}

	public ModellingCtl getModellingCtl() {
		return ctlModelling;
	}
	
	public void clearHistory() {
		modelCommander.clearHistory();
		for (Diagram diagram : ctlModelling.getOpenDiagrams()) {
			getDiagramCommander(diagram).clearHistory();
		}
		ctlModelling.refreshActionLogUI();
		UI.Instance.contextUpdateNeeded();
	}	
}
