/*
 * Holds the state of one drag and drop: the source calls startDrag with its payload, a target
 * records the outcome through accept or reject, and the source then reads isDropAccepted,
 * getAcceptedBy or getRejectReason.
 */
package com.ixdezo.gui.util;

public class DragDropManager
{
	private Object userData;
	private boolean dropAccepted;
	private boolean newObject;
	private String rejectReason;
	private Object acceptedBy;
	
	public void accept(Object control){
		dropAccepted = true;
		acceptedBy = control;
		rejectReason = null;
	}
	
	public void reject(String reason){
		// Leaves acceptedBy as set by any earlier accept.
		dropAccepted = false;
		rejectReason = reason;
	}
	
	public void reset(){
		// Does not clear newObject, which keeps its value until the next startDrag.
		dropAccepted = false;
		userData = null;
		rejectReason = null;
		acceptedBy = null;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}
	
	public Object getAcceptedBy(){
		return acceptedBy;
	}

	public void startDrag(Object userData, boolean newObject) {
		this.userData = userData;
		this.newObject = newObject;
	}
	
	public boolean isDropAccepted(){
		return dropAccepted;
	}

	public boolean isNewObject(){
		return newObject;
	}

	public String getRejectReason() {
		return rejectReason;
	}

}
