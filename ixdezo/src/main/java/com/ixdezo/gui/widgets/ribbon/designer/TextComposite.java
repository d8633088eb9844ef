package com.ixdezo.gui.widgets.ribbon.designer;

import com.ixdezo.gui.widgets.ribbon.RibbonResource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Text editor of the ribbon editor. The strings given to setOutline are highlighted wherever they
 * occur in the text when updateStyles is called.
 */
public class TextComposite extends Composite {

	private StyledText text;

	private String[] outline = new String[0];

	public TextComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		text = new StyledText(this, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
	}

	public void addModifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String content) {
		text.setText(content);
	}

	/**
	 * Inserts at the caret, replacing the selection.
	 */
	public void insertText(String content) {
		text.insert(content);
	}

	/**
	 * Null entries are skipped.
	 */
	public void setOutline(String[] outline) {
		this.outline = outline;
	}

	public void updateStyles() {
		String content = text.getText();
		List<StyleRange> ranges = new ArrayList<StyleRange>();
		for (String word : outline) {
			if (word == null || word.length() == 0) {
				continue;
			}
			int pos = content.indexOf(word);
			while (pos != -1) {
				StyleRange range = new StyleRange(pos, word.length(), null, RibbonResource.getColor(255, 230, 120));
				ranges.add(range);
				pos = content.indexOf(word, pos + word.length());
			}
		}
		// StyledText needs the ranges in order and without overlaps.
		ranges.sort((a, b) -> a.start - b.start);
		List<StyleRange> ordered = new ArrayList<StyleRange>();
		int end = 0;
		for (StyleRange range : ranges) {
			if (range.start >= end) {
				ordered.add(range);
				end = range.start + range.length;
			}
		}
		text.setStyleRanges(ordered.toArray(new StyleRange[0]));
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}
}
