/*
 * Builds an SWT tree view of a database model, with top-level group nodes for tables, views,
 * stored procedures and, when the filter asks for them, interfaces. loadModelIntoTree resolves the
 * dialect, walks the model's objects in sorted name order, files each under its group and calls
 * populateTableNode to add column, foreign key, index and trigger children to each table or view.
 * The model, dialect and empty-node flag kept in fields by loadModelIntoTree are read by
 * populateTableNode, so that method needs a prior load. The LoadInfo returned records the group
 * nodes and the node made for each table.
 */
package com.ixdezo.gui.dbloader;

import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.InterfaceInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.StoredProcedureInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/** Class used to populate the SWT tree.
 * 
 */
public class DatabaseNodeLoader {
	/**
	 * Replaced with a fresh instance on each loadModelIntoTree call.
	 */
	private LoadInfo loadInfo;
	/**
	 * Set by loadModelIntoTree and read later by populateTableNode when it decides whether to keep
	 * an empty triggers node.
	 */
	private boolean hideEmptyNodes;
	private Model model;
	private Dialect dialect;
	
	public LoadInfo getLoadInfo() {
		return loadInfo;
	}
	
	/**
	 * The parent must be a Tree or a TreeItem, since anything that is not a Tree is cast to
	 * TreeItem.
	 */
	public LoadInfo loadModelIntoTree(Model model, Object parent, boolean hideEmptyNodes,  MetadataQuery filter) throws Exception {
		loadInfo = new LoadInfo();
		this.model = model;
		this.hideEmptyNodes = hideEmptyNodes;
		dialect = Dialect.getDialect(Application.getInstance().getServices().getDialectConfig(model.getDialectName(), model.getDialectVersion()) );
		// A TreeSet orders the names by natural String order, so children appear sorted,
		// case-sensitive, within each group.
		SortedSet<String> keys = new TreeSet<String>(model.getObjectsByName().keySet());
		TreeItem tiTables = null;
		TreeItem tiInterfaces = null;
		TreeItem tiViews = null;
		TreeItem tiProcNode = null;
		if (parent instanceof Tree) {
			tiTables = new TreeItem((Tree) parent, SWT.NONE);
			tiViews = new TreeItem((Tree)parent, SWT.NONE);
			tiProcNode = new TreeItem((Tree)parent, SWT.NONE);
			// The interfaces group exists only when the filter includes interfaces; otherwise it
			// stays null.
			if( filter.isIncludeInterfaces() ) {
				tiInterfaces = new TreeItem((Tree) parent, SWT.NONE);
			}
		} else {
			tiTables = new TreeItem((TreeItem) parent, SWT.NONE);
			tiViews = new TreeItem((TreeItem) parent, SWT.NONE);
			tiProcNode = new TreeItem((TreeItem) parent, SWT.NONE);
			if( filter.isIncludeInterfaces() ) {
				tiInterfaces = new TreeItem((TreeItem) parent, SWT.NONE);
			}
		}
		loadInfo.setInterfacesNode( tiInterfaces );
		if( tiInterfaces != null ) {
			tiInterfaces.setText("Interfaces");
			tiInterfaces.setImage( UI.Instance.getImage("img_proc"));
		}
		tiTables.setText("Tables");
		tiTables.setImage( UI.Instance.getImage("img_tables"));
		loadInfo.setTablesNode(tiTables);
		tiViews.setText("Views");
		tiViews.setImage( UI.Instance.getImage("img_views"));
		loadInfo.setViewsNode(tiViews);
		tiProcNode.setText("Stored procedures");
		// Gives the procedures node a StoredProcedureInfo as data before any procedure is found; a
		// procedure object from the model replaces it below.
		tiProcNode.setData(new StoredProcedureInfo(null));
		tiProcNode.setImage( UI.Instance.getImage("img_proc"));
		loadInfo.setProceduresNode(tiProcNode);
		for (String key : keys) {
			ObjectInfo oi = model.getObjectsByName().get(key);
			// The filter check keeps the code away from the null interfaces node, and continue
			// skips the table and procedure branches.
			if( oi instanceof InterfaceInfo && filter.isIncludeInterfaces() ) {
				TreeItem tiInterface = new TreeItem( tiInterfaces, SWT.NONE);
				tiInterface.setText( oi.getName() );
				tiInterface.setData( oi );
				tiInterface.setImage( UI.Instance.getImage("img_proc") );
				continue;
			}
			if (oi instanceof TableInfo) {
				// Only the kind "VIEW" goes under Views; any other kind of TableInfo is treated as
				// a table.
				if ( oi.getKind().equals("VIEW") ) {
					if( filter.isIncludeViews() ) {
						TreeItem tiTable = new TreeItem(tiViews, SWT.NONE);
						tiTable.setText( oi.getName());
						tiTable.setData(oi);
						tiTable.setImage( UI.Instance.getImage("img_view"));
						loadInfo.addTreeElement( (TableInfo)oi, tiTable);
						populateTableNode( (TableInfo)oi, tiTable, filter);
					}
				} else {
					if( filter.isIncludeTables() ) {
						TreeItem tiTable = new TreeItem(tiTables, SWT.NONE);
						tiTable.setImage( UI.Instance.getImage("img_table"));
						loadInfo.addTreeElement( (TableInfo)oi, tiTable);
						// populateTableNode also sets the node's text and data, which is why this
						// branch sets only the image.
						populateTableNode( (TableInfo)oi, tiTable, filter);
					}
				}
			} else if (oi instanceof StoredProcedureInfo && filter.isIncludeProcedures()) {
				tiProcNode.setData(oi);
				// Each child of the procedure object becomes one leaf under the procedures node.
				for (ObjectInfo proc : ((StoredProcedureInfo) oi).getChildren()) {
					TreeItem tiProc = new TreeItem(tiProcNode, SWT.NONE);
					tiProc.setText(proc.getName());
					tiProc.setData(proc);
					tiProc.setImage( UI.Instance.getImage("img_proc"));
				}
			}
		}
		// With hideEmptyNodes, a group left with no children is disposed; the interfaces group is
		// not checked here.
		if( tiTables.getItemCount() == 0 && hideEmptyNodes )
			tiTables.dispose();
		if( tiViews.getItemCount() == 0 && hideEmptyNodes )
			tiViews.dispose();
		if( tiProcNode.getItemCount() == 0 && hideEmptyNodes )
			tiProcNode.dispose();
		return loadInfo;
	}
	
	

	public void populateTableNode( TableInfo table, TreeItem tiTable, MetadataQuery filter ) throws Exception {
		// Clearing existing children first lets the same node be rebuilt without duplicating
		// entries.
		tiTable.removeAll();
		tiTable.setText(table.getName());
		tiTable.setData(table);
		// Columns
		if( filter.isIncludeColumns() ) {
			TreeItem tiCols = new TreeItem( tiTable, SWT.NONE);
			tiCols.setText("Columns");
			tiCols.setImage(UI.Instance.getImage("img_column"));
			for( ColumnInfo ci : table.getColumns() ) {
				TreeItem tiCol = new TreeItem( tiCols, SWT.NONE);
				// With constraints included, a column shows as "name: type", where the type text
				// comes from the dialect; otherwise only the name.
				if( filter.isIncludeContraints() )
					tiCol.setText( ci.getName()+ ": " + dialect.getTypeString(model, ci, true) );
				else 
					tiCol.setText( ci.getName());
				tiCol.setData( ci );
				if( ci.isPrimaryKeyColumn())
					tiCol.setImage (UI.Instance.getImage("img_column_pkey") );
				else
					tiCol.setImage(UI.Instance.getImage("img_column"));
			}
		}
		
		// Foreign keys	
		if( filter.isIncludeForeignKeys() && table.getFkeys().size() > 0 ) {
			TreeItem tiFKeys = new TreeItem( tiTable, SWT.NONE);
			tiFKeys.setText("Foreign keys");
			tiFKeys.setImage(UI.Instance.getImage("img_fkey"));
			for( ForeignKeyInfo fkey : table .getFkeys() ) {
				TreeItem tiFKey = new TreeItem( tiFKeys, SWT.NONE);
				tiFKey.setText(fkey.getName());
				tiFKey.setImage(UI.Instance.getImage("img_fkey"));
				tiFKey.setData( fkey );
				ArrayList<String> cols =           fkey.getSourceColumns();
				ArrayList<String> targetCols =     fkey.getTargetColumns();
				// Source and target columns are paired by position: source "a", target table
				// "orders" and target column "id" give "a => orders#id". A missing target or no
				// source columns gives a single "Invalid foreign key" child.
				if( fkey.getTarget() != null && cols.size() > 0 ) {
					for( int i=0; i<cols.size(); i++) {
						TreeItem tiCol = new TreeItem( tiFKey, SWT.NONE);
						tiCol.setText(cols.get(i) + " => " + fkey.getTarget().getName() + "#" + targetCols.get(i) );
						tiCol.setImage(UI.Instance.getImage("img_column"));
					}
				} else {
					TreeItem tiCol = new TreeItem( tiFKey, SWT.NONE);
					tiCol.setText("Invalid foreign key" );
					tiCol.setImage(UI.Instance.getImage("img_column"));
				}
			}
		}
		// Indices
		if( filter.isIncludeIndices() && table.getIndices().size() > 0 ) {
			TreeItem tiIndices = new TreeItem( tiTable, SWT.NONE);
			tiIndices.setText("Indexes");
			tiIndices.setImage(UI.Instance.getImage("img_index"));
			for( IndexInfo index : table.getIndices() ) {
				TreeItem tiIndex = new TreeItem( tiIndices, SWT.NONE);
				tiIndex.setText(index.getName());
				tiIndex.setImage(UI.Instance.getImage("img_index"));
				tiIndex.setData( index );
				for( ColumnInfo col : index .getColumns() ) {
					TreeItem tiCol = new TreeItem( tiIndex, SWT.NONE);
					tiCol.setText(col .getName());
					tiCol.setData( col );
					tiCol.setImage(UI.Instance.getImage("img_column"));
				}					
			}
		}
		// Triggers
		if( filter.isIncludeTriggers() ) {
			TreeItem tiTriggers = new TreeItem( tiTable, SWT.NONE);
			tiTriggers.setText("Triggers");
			tiTriggers.setImage(UI.Instance.getImage("img_trigger"));
			if( table .getTriggers().size() > 0 ) {
				for( TriggerInfo trigger : table .getTriggers() ) {
					TreeItem tiTrigger = new TreeItem( tiTriggers, SWT.NONE);
					tiTrigger.setText( trigger .getName() );
					tiTrigger.setImage(UI.Instance.getImage("img_trigger"));
					tiTrigger.setData( trigger );
				}
			}
			// The triggers group is created first and disposed afterwards when empty and
			// hideEmptyNodes is set.
			if( tiTriggers.getItemCount() == 0 && hideEmptyNodes )
				tiTriggers.dispose();
		}
	}
}
