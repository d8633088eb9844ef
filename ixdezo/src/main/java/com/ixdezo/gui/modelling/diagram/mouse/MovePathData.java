/*
 * Records the state of dragging a path edge of a relation and can restore it. The constructor
 * keeps the pre-move path as a deep copy, the label position and both end joints as mementos, and
 * whether the path was manually positioned. saveState takes the same kind of snapshot of the
 * current state. undo puts back the pre-move snapshot and redo the last saved one, each setting
 * the path first and then restoring the label and joint mementos.
 */
package com.ixdezo.gui.modelling.diagram.mouse;

import com.ixdezo.gui.command.diagram.MementoJoint;
import com.ixdezo.gui.command.diagram.MementoRelationLabelPos;
import com.ixdezo.gui.modelling.diagram.Relation;
import com.ixdezo.gui.modelling.diagram.algorithm.Edge;
import com.ixdezo.gui.modelling.diagram.algorithm.Path;
import com.ixdezo.gui.modelling.diagram.algorithm.Vertex;
import com.ixdezo.gui.util.ObjectCloner;

public class MovePathData extends MouseData {

	private Relation relation;
	private Edge edge;
	private DiagramMouseEvent mouseEvent;
	private boolean initialManuallyPositioned;
	/**
	 * Stays false until setAutoRouteOnMouseUp is called.
	 */
	private boolean autoRouteOnMouseUp;
	private MementoRelationLabelPos mementoRelLabelPos;
	private MementoJoint mementoSource;
	private MementoJoint mementoTarget;
	/** Path indicating the original path before the move.
	 */
	private Path originalPath;
	/**
	 * These last-state fields stay null until saveState runs, so redo needs saveState to have been
	 * called first.
	 */
	private MementoRelationLabelPos lastMementoRelLabelPos;
	private MementoJoint lastMementoSource;
	private MementoJoint lastMementoTarget;	
	private Path lastPath;
	
	public MovePathData(DiagramMouseEvent evt, Relation relation, Edge edge) {
		super(relation);
		this.mouseEvent = evt;
		this.relation = relation;
		this.edge = edge;
		// A relation without a path counts as not manually positioned.
		this.initialManuallyPositioned = relation.getPath() != null ? relation.getPath().isManuallyPositioned() : false;
		this.originalPath = copyPath(relation);
		this.mementoRelLabelPos = new MementoRelationLabelPos(relation);
		this.mementoSource = new MementoJoint(relation.getSourceJoint());
		this.mementoTarget = new MementoJoint(relation.getTargetJoint());	
	}

	/** Deep-copies the relation's path and re-links its end vertices to the
	 *  relation's own joints.
	 **/
	public Path copyPath(Relation relation) {
		// Returns null when the relation has no path, and wraps any failure of the copy in a
		// RuntimeException.
		Path path = null;
		try {
			if (relation.getPath() == null) {
				return path;
			}
			path = (Path) ObjectCloner.deepCopyEx(relation.getPath());
			// Points the copy back at the live relation.
			path.setRelation(relation);
		   	if (path.getVertices() != null) {	
		   		// A deep copy also clones the joints, so each end vertex whose joint has the same
		   		// unique ID as the relation's source or target joint is given the live joint
		   		// instead. A joint matching neither keeps its copy, and a vertex without a joint
		   		// is skipped.
		   		for (Vertex v : new Vertex[]{path.getStart(), path.getEnd()}) {
		   			if (null != v.getJoint()) {
		   				if (v.getJoint().getUniqueID().equals(relation.getSourceJoint().getUniqueID())) {
		   					v.setJoint(relation.getSourceJoint());
		   				} else if (v.getJoint().getUniqueID().equals(relation.getTargetJoint().getUniqueID())) {
		   					v.setJoint(relation.getTargetJoint());
		   				}
		   			}
		   		}
			}
	    	
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return path;
	}

	public void saveState() {
		this.lastPath = copyPath(this.relation);
		this.lastMementoRelLabelPos = new MementoRelationLabelPos(this.relation);
		this.lastMementoSource = new MementoJoint(this.relation.getSourceJoint());
		this.lastMementoTarget = new MementoJoint(this.relation.getTargetJoint());	
	}

	
	public void redo() {
		// Sets the stored snapshot object itself, not a new copy of it.
		relation.setPath(lastPath);
		lastMementoRelLabelPos.restoreObject();
		lastMementoSource.restoreObject();
		lastMementoTarget.restoreObject();
	}
	
	/**
	 * Returns the relation to the state taken at construction, no matter how many times saveState
	 * was called.
	 */
	public void undo() {
		relation.setPath(originalPath);
		mementoRelLabelPos.restoreObject();
		mementoSource.restoreObject();
		mementoTarget.restoreObject();
	}
	
	
	public Relation getRelation() {
		return relation;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
	}

	public Edge getEdge() {
		return edge;
	}

	public void setEdge(Edge edge) {
		this.edge = edge;
	}

	public DiagramMouseEvent getMouseEvent() {
		return mouseEvent;
	}

	public void setMouseEvent(DiagramMouseEvent mouseEvent) {
		this.mouseEvent = mouseEvent;
	}

	public boolean isInitialManuallyPositioned() {
		return initialManuallyPositioned;
	}

	public void setInitialManuallyPositioned(boolean initialManuallyPositioned) {
		this.initialManuallyPositioned = initialManuallyPositioned;
	}

	public void setAutoRouteOnMouseUp(boolean autoRouteOnMouseUp) {
		this.autoRouteOnMouseUp = autoRouteOnMouseUp;
	}

	public boolean isAutoRouteOnMouseUp() {
		return autoRouteOnMouseUp;
	}

	
	
}
