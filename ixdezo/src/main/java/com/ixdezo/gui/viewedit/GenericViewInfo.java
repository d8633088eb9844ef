package com.ixdezo.gui.viewedit;

import java.io.Serializable;

/**
 * View options kept as the plugin data of a view: the select type (e.g. DISTINCT), the
 * restriction type, and the WHERE, GROUP BY and HAVING clauses. Null means not set.
 */
public class GenericViewInfo implements Serializable {

	private String selectType;
	private String restrictionType;
	private String whereClause;
	private String groupByClause;
	private String havingClause;

	public String getSelectType() {
		return selectType;
	}

	public void setSelectType(String selectType) {
		this.selectType = selectType;
	}

	public String getRestrictionType() {
		return restrictionType;
	}

	public void setRestrictionType(String restrictionType) {
		this.restrictionType = restrictionType;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	public String getGroupByClause() {
		return groupByClause;
	}

	public void setGroupByClause(String groupByClause) {
		this.groupByClause = groupByClause;
	}

	public String getHavingClause() {
		return havingClause;
	}

	public void setHavingClause(String havingClause) {
		this.havingClause = havingClause;
	}
}
