package com.ixdezo.gui.tableedit;

import com.ixdezo.domain.Model;
import com.ixdezo.domain.metamodel.TableInfo;

/**
 * Utility to save table structure to RDBMS.
 */
public interface ITableSaver {

	/**
	 * Save the table structure to RDBMS.
	 * @param model
	 * @param oldTableInfo
	 * @param newTableInfo
	 */
	public void saveTable(Model model, TableInfo oldTableInfo, TableInfo newTableInfo);
	
}
