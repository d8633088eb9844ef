/*
 * JPA dialect that supplies a JPA annotation container, an SWT editor for JPA model settings, and
 * a mapping from column type names to Java type names.
 */
package com.ixdezo.plugins.jpa;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.annotations.AnnotationContainer;
import com.ixdezo.domain.annotations.JPAAnnotationContainer;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;

import org.eclipse.swt.widgets.Composite;

/**
 * Facilitates the generation of JPA Java source code
 */
public class JPADialect extends Dialect {
    
	public JPADialect(DialectConfig config) {
        super(config);
	}
	
	/*
	 * @see com.ixdezo.api.plugins.dialect.Dialect#createAnnotationContainer()
	 */
	@Override
	public AnnotationContainer createAnnotationContainer() {
		return new JPAAnnotationContainer();
	}
	
	/*
	 * @see com.ixdezo.api.plugins.dialect.Dialect#getModelInfoEditor(org.eclipse.swt.widgets.Composite, int)
	 */
	@Override
	public Composite getModelInfoEditor(Composite parent, int style) {
		return new JPAModelInfoEditor(parent,style);
	}
	
	/*
	 * @see com.ixdezo.api.plugins.dialect.Dialect#getJavaTypeString(com.ixdezo.domain.metamodel.ColumnInfo)
	 */
	@Override
	public String getJavaTypeString(ColumnInfo col) { 
		String res = null;
		// An explicit fully qualified type on the column wins. Otherwise the name is stripped of
		// [] and looked up among the dialect's data types; for example, varchar[] looks up varchar
		// and, if that type's Java type is String, yields String[]. A name that is not found gives
		// null.
		if (col.getFullyQualifiedTypeName() != null)
			res = col.getFullyQualifiedTypeName();
		else {
			boolean array = col.getDataTypename().endsWith("[]");
			DataType type = getConfig().getDataTypeByName(col.getDataTypename().replace("[]",""));
			if (type != null) {
				res = type.getJavaType();
				if (array)
					res = res + "[]";
			}
		}
		return res;
	}
	
	/*
	 * @see com.ixdezo.api.plugins.dialect.Dialect#getJavaTypeString(String)
	 */
	@Override
	public String getJavaTypeString(String typeExpression) { 
		// Wraps the expression in a temporary column so the same lookup rules apply as for a real
		// column.
		ColumnInfo col = new ColumnInfo(null);
		col.setDataTypename(typeExpression);
		return getJavaTypeString(col);
	}


}
