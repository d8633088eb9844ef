package com.ixdezo.plugins.mysql;

import com.ixdezo.domain.metamodel.DiffInfo;
import com.ixdezo.domain.metamodel.MetaInfo;

/**
 * MySql specific additions to the diff info such as zero fill
 * difference.
 */
public class MySqlDiffInfo extends DiffInfo {

	/**
	 * Diff if there is a zero fill mismatch.
	 */
	public static final int MYSQL_DIFF_COL_ZEROFILL = -1;

	/**
	 * Diff if there is an unsigned mismatch.
	 */
	public static final int MYSQL_DIFF_COL_UNSIGNED = -2;

	/**
	 * Creates the MySql diff info.
	 */
	public MySqlDiffInfo() {
		super();
	}

	/**
	 * Creates the MySql diff info with the difference.
	 * @param difference the difference constant.
	 */
	public MySqlDiffInfo(int difference, MetaInfo template) {
		super(difference, template);
	}

	/**
	 * Creates the MySql diff info with the difference.
	 * @param difference the difference constant.
	 */
	public MySqlDiffInfo(int difference, Object dataElement) {
		super(difference, dataElement);
	}
	
	/**
	 * Returns true if the difference flag indicates 
	 * zero fill or unsigned mismatch.
	 */
	public boolean isModifyDataType() {
		// A zero fill or unsigned mismatch counts as a data type modification, on top of whatever
		// the base class already treats as one.
		boolean isMod = super.isModifyDataType() ||
			this.difference == MYSQL_DIFF_COL_UNSIGNED ||
			this.difference == MYSQL_DIFF_COL_ZEROFILL;
		return isMod;
	}
}
