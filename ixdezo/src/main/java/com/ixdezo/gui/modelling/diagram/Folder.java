/*
 * Holds a named node in a tree of diagram folders, with its own diagrams, its sub-folders and a
 * link to its parent. The getters return the live lists, so callers add to them directly. Adding a
 * sub-folder does not set that folder's parent.
 */
package com.ixdezo.gui.modelling.diagram;

import com.ixdezo.domain.ModelObject;
import com.ixdezo.gui.util.iterator.Sublist;

import java.util.ArrayList;

public class Folder extends ModelObject {
	private ArrayList<Diagram> diagrams;
	private ArrayList<Folder> subFolders;
	private Folder parent;
	{
		name = "Untitled";
		diagrams = new ArrayList<Diagram>();
		subFolders = new ArrayList<Folder>();
	}
	public Folder() {
		
	}
	public Folder(String name) {
		this.name = name;
		diagrams = new ArrayList<Diagram>();
		subFolders = new ArrayList<Folder>();
	}
	@Sublist
	public ArrayList<Folder> getSubFolders() {
		return subFolders;
	}
	@Sublist
	public ArrayList<Diagram> getDiagrams() {
		return diagrams;
	}
	public Folder getParent() {
		return parent;
	}
	public void setParent(Folder parent) {
		this.parent = parent;
	}
}
