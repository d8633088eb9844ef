package com.ixdezo.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable summary of one comparison between two models. Serializing a result also writes both
 * referenced models, so Model must be serializable as well.
 */
public class ComparisonResult implements Serializable {
	/**
	 * The Date is stored by reference, so changing the caller's Date object later also changes
	 * this result.
	 */
	private Date compared;
	private Model model1;
	private Model model2;
	private int differences;
	private int missing;
	private int tableCount;
	private int procedureCount;

	/**
	 * @return the compared
	 */
	public Date getCompared() {
		return compared;
	}

	/**
	 * @param compared the compared to set
	 */
	public void setCompared(Date compared) {
		this.compared = compared;
	}

	/**
	 * @return the model1
	 */
	public Model getModel1() {
		return model1;
	}

	/**
	 * @param model1 the model1 to set
	 */
	public void setModel1(Model model1) {
		this.model1 = model1;
	}

	/**
	 * @return the model2
	 */
	public Model getModel2() {
		return model2;
	}

	/**
	 * @param model2 the model2 to set
	 */
	public void setModel2(Model model2) {
		this.model2 = model2;
	}

	/**
	 * @return the differences
	 */
	public int getDifferences() {
		return differences;
	}

	/**
	 * @param differences the differences to set
	 */
	public void setDifferences(int differences) {
		this.differences = differences;
	}

	/**
	 * @return the missing
	 */
	public int getMissing() {
		return missing;
	}

	/**
	 * @param missing the missing to set
	 */
	public void setMissing(int missing) {
		this.missing = missing;
	}

	/**
	 * @return the tableCount
	 */
	public int getTableCount() {
		return tableCount;
	}

	/**
	 * @param tableCount the tableCount to set
	 */
	public void setTableCount(int tableCount) {
		this.tableCount = tableCount;
	}

	/**
	 * @return the procedureCount
	 */
	public int getProcedureCount() {
		return procedureCount;
	}

	/**
	 * @param procedureCount the procedureCount to set
	 */
	public void setProcedureCount(int procedureCount) {
		this.procedureCount = procedureCount;
	}
}
