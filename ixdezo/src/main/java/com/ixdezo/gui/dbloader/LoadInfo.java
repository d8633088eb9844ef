/*
 * Holds what one tree load produced: the top-level group nodes and a map from each table or view
 * to its tree node. DatabaseNodeLoader fills it during loading, and callers read it back to find
 * nodes.
 */
package com.ixdezo.gui.dbloader;

import com.ixdezo.domain.metamodel.TableInfo;

import java.util.HashMap;

import org.eclipse.swt.widgets.TreeItem;

public class LoadInfo {
	private TreeItem tablesNode;
	private TreeItem viewsNode;
	private TreeItem proceduresNode;
	private TreeItem interfacesNode;
	/**
	 * Created lazily by addTreeElement, so it stays null until the first table is registered.
	 */
	private HashMap<TableInfo, TreeItem> treeElements;
	
	public LoadInfo() {
	}
	
	/**
	 * This constructor leaves the interfaces node and the table map null.
	 */
	public LoadInfo(TreeItem tablesNode, TreeItem viewsNode,
			TreeItem proceduresNode) {
		super();
		this.tablesNode = tablesNode;
		this.viewsNode = viewsNode;
		this.proceduresNode = proceduresNode;
	}
	public TreeItem getTablesNode() {
		return tablesNode;
	}
	public void setTablesNode(TreeItem tablesNode) {
		this.tablesNode = tablesNode;
	}
	public TreeItem getViewsNode() {
		return viewsNode;
	}
	public void setViewsNode(TreeItem viewsNode) {
		this.viewsNode = viewsNode;
	}
	public TreeItem getProceduresNode() {
		return proceduresNode;
	}
	public void setProceduresNode(TreeItem proceduresNode) {
		this.proceduresNode = proceduresNode;
	}

	public TreeItem getInterfacesNode() {
		return interfacesNode;
	}

	public void setInterfacesNode(TreeItem interfacesNode) {
		this.interfacesNode = interfacesNode;
	}

	/**
	 * Returns null if no table has been registered yet.
	 */
	public HashMap<TableInfo, TreeItem> getTreeElements() {
		return treeElements;
	}

	/** Registers the tree node that shows a table
	 * @param tableInfo
	 * @param node
	 */
	public void addTreeElement( TableInfo tableInfo, TreeItem node ) {
		if( treeElements == null )
			treeElements = new HashMap<TableInfo, TreeItem>();
		// Registering the same table again replaces its earlier node.
		this.treeElements.put(tableInfo, node);
	}
	
	public void removeTreeElement( TableInfo tableInfo) {
		// Does nothing when no table has ever been registered.
		if( treeElements != null )
			this.treeElements.remove(tableInfo);
	}
	
	
}
