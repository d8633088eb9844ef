/*
 * Checks that ObjectCloner copies a table, its column and the column's plugin data as new objects
 * whose back-references point into the copy. Both tests build the same one-column table with
 * table(). The first uses deepCopyEx and expects the unique ID to be kept. The second uses
 * deepCopy on a table carrying view plugin data and then regenerates the ID itself.
 */
package com.ixdezo.gui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.viewedit.GenericViewInfo;
import com.ixdezo.plugins.mysql.MySqlColumnInfo;

import org.junit.jupiter.api.Test;

class ObjectClonerTest {

	/**
	 * Builds a table "orders" with one column "id" whose plugin data is a MySqlColumnInfo, so a
	 * copy has to go two levels below the table.
	 */
	private static TableInfo table() {
		TableInfo table = new TableInfo(null);
		table.setName("orders");
		ColumnInfo col = new ColumnInfo(table);
		col.setName("id");
		MySqlColumnInfo colInfo = new MySqlColumnInfo();
		colInfo.setIsUnsigned(true);
		col.setPluginData(colInfo);
		table.getColumns().add(col);
		return table;
	}

	@Test
	void deepCopyExCopiesTheWholeGraph() {
		TableInfo table = table();
		TableInfo copy = (TableInfo) ObjectCloner.deepCopyEx(table);

		assertNotSame(table, copy);
		// The copy keeps the original's unique ID, so a caller that needs a distinct object
		// identity must call regenerateUniqueID, as the second test does.
		assertEquals(table.getUniqueID(), copy.getUniqueID());
		ColumnInfo copyCol = copy.getColByName("id");
		assertNotSame(table.getColByName("id"), copyCol);
		// The copied column's parent is the copied table, not the original, so references inside
		// the graph are remapped.
		assertSame(copy, copyCol.getParent());
		assertTrue(((MySqlColumnInfo) copyCol.getPluginData()).getIsUnsigned());
	}

	@Test
	void serializationCopyOfAViewKeepsItsOptions() throws Exception {
		TableInfo view = table();
		GenericViewInfo viewInfo = new GenericViewInfo();
		viewInfo.setSelectType("distinct");
		view.setPluginData(viewInfo);

		TableInfo copy = (TableInfo) ObjectCloner.deepCopy(view);
		// Without this call the IDs would match, and the assertNotEquals at the end would fail.
		copy.regenerateUniqueID();

		assertEquals("distinct", ((GenericViewInfo) copy.getPluginData()).getSelectType());
		assertSame(copy, copy.getColumns().get(0).getParent());
		assertNotEquals(view.getUniqueID(), copy.getUniqueID());
	}
}
