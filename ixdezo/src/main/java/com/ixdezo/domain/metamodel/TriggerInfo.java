/*
 * Describes a trigger as a schema object whose action is an int; INSERT, UPDATE and DELETE are
 * powers of two, so a combination such as INSERT|DELETE = 5 fits in one value.
 */
package com.ixdezo.domain.metamodel;

public class TriggerInfo extends ObjectInfo {

	public static final int INSERT = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 4;
	public int triggerAction;

    public TriggerInfo(MetaInfo parent) {
        super(parent);
        setKind("TRIGGER");
    }
    

	/**
	 * @return the triggerAction
	 */
	public int getTriggerAction() {
		return triggerAction;
	}

	/**
	 * @param triggerAction the triggerAction to set
	 */
	public void setTriggerAction(int triggerAction) {
		this.triggerAction = triggerAction;
	}

	@Override
	public String toString() {
	    return getName() + " = " + getDefinition();
	}

}
