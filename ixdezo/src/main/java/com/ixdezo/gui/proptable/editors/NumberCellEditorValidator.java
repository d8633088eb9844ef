/*
 * Adapts NumberFieldValidator to the JFace cell editor validator contract, checking the text of
 * each edited value against the pattern for one input type.
 */
package com.ixdezo.gui.proptable.editors;

import com.ixdezo.gui.proptable.EditorInputType;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class NumberCellEditorValidator implements ICellEditorValidator {
	
	private static final String ERROR = "Invalid input";
	
	private NumberFieldValidator validator = new NumberFieldValidator();
	private EditorInputType inputType;
	
	public NumberCellEditorValidator(EditorInputType inputType) {
		this.inputType = inputType;
	}
	
	@Override
	public String isValid(Object value) {
		// A null return means valid to the cell editor, while a null value or a failed match
		// yields the error message.
		if (value != null && validator.validate(value.toString(), inputType)) {
			return null;
		}
		return ERROR;
	}

}
