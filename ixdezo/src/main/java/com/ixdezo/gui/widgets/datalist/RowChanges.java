/*
 * Plain holder for one row's key list, its original and updated string values, its changed,
 * deleted and added flags and its row index; it has no behavior of its own.
 */
package com.ixdezo.gui.widgets.datalist;

import java.util.ArrayList;

class RowChanges {
	ArrayList<String> pkeys;

	ArrayList<String> original = new ArrayList<String>();
	ArrayList<String> updated = new ArrayList<String>();
	boolean changed = false;
	@SuppressWarnings("unused")
	public boolean deleted = false;
	@SuppressWarnings("unused")
	public boolean added = false;
	public int rowIndex;

}
