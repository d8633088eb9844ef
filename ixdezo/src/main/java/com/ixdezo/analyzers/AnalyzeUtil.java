/*
 * Console helpers for metadata objects: sort orders a list in place by name, and dump prints a
 * text report through out to standard output. For each object dump prints kind and name, then
 * views print their definition, procedures print each child's name and definition, and tables
 * print one line per column followed by foreign keys, indices and triggers via toString. A dashed
 * line closes each object.
 */
package com.ixdezo.analyzers;

import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class AnalyzeUtil {

	public static void sort(ArrayList<? extends MetaInfo> tinfo) {
		Collections.sort(tinfo, new Comparator<MetaInfo>() {

			@Override
			public int compare(MetaInfo info1, MetaInfo info2) {
				// Names must be non-null; the order is the natural order of whatever type getName
				// returns.
				return info1.getName().compareTo(info2.getName());
			}
		});
	}

	public static void out(String text) {
		System.out.println(text);
	}

	public static void dump(Collection<ObjectInfo> tinfo) {
		for (ObjectInfo ti : tinfo) {
			out(ti.getKind() + ": " + ti.getName());
			if (ti.getAnnotations() != null && !ti.getAnnotations().isEmpty())
				out("   " + ti.getAnnotations().getSource());

			if (ti.isView()) {
				out("  " + ti.getDefinition());
			} else if (ti.isProcedure()) {
				for (ObjectInfo procInfo : ti.getChildren()) {
					out("   PROC:" + procInfo.getName());
					out(procInfo.getDefinition());
				}

			} else if (ti.isTable()) {
				ArrayList<ColumnInfo> cinfo = ti.getColumns();
				for (ColumnInfo ci : cinfo) {
					// Only the exact value NO yields NOT NULL; null or any other value prints
					// nothing.
					String nullability = ci.getNullable() != null && ci.getNullable().equals("NO") ? "NOT NULL" : "";
					String pKey = ci.isPrimaryKeyColumn() ? "P" : " ";
					String defaultVal = ci.getDefaultValue() != null && ci.getDefaultValue().length() != 0 ? " = " + ci.getDefaultValue() : "";
					String len = "";
					// Length is added only for the lowercase type names char and varchar;
					// getDataTypename must not be null.
					if (ci.getDataTypename().equals("char") || ci.getDataTypename().equals("varchar"))
						len = " (LEN=" + ci.getColumnSize() + ")";

					// A primary-key varchar id, nullable NO, size 10, no default, prints "   P id:
					// varchar NOT NULL (LEN=10)".
					out("   " + pKey + " " + ci.getName() + ": " + ci.getDataTypename() + " " + nullability + defaultVal + len);

					if (ci.getAnnotations() != null && !ci.getAnnotations().isEmpty())
						out("       " + ci.getAnnotations().getSource());

				}

				// The cast requires every object whose isTable is true to be a TableInfo.
				for (ForeignKeyInfo fkInfo : ((TableInfo) ti).getFkeys()) {
					out(" Foreign key:" + fkInfo.toString());
				}

				for (IndexInfo idx : ((TableInfo) ti).getIndices()) {
					out(" Index: " + idx.toString());
				}

				for (TriggerInfo triggerInfo : ((TableInfo) ti).getTriggers()) {
					out(" Trigger: " + triggerInfo.toString());
				}
			}

			out("-------------------------------------------------");
		}
	}

}
