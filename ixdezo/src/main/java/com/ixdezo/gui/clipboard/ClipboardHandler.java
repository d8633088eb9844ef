/*
 * Contract for the component serving cut, copy, paste and select-all, with each can-query gating
 * its action.
 */
package com.ixdezo.gui.clipboard;

public interface ClipboardHandler {
	
	public abstract boolean canPaste();
	public abstract boolean canCut();
	public abstract boolean canCopy();
	public abstract boolean canSelectAll();

	
	public abstract void onPaste();
	public abstract void onCut();
	public abstract void onCopy();
	public abstract void onSelectAll();


	
}
