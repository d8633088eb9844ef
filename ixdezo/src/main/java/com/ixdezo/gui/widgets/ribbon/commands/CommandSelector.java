/*
 * Presents a searchable overlay that lists command bindings. A text field filters a table whose
 * rows each hold a Binding, and choosing a row closes the overlay and triggers that binding's
 * command through UI.Instance. Each change to the text runs search, which rebuilds every row from
 * the current binding configuration, with prefix matches placed before substring matches. Key
 * handlers on both widgets move focus between the filter and the table. Row images are created per
 * item and disposed whenever the rows are rebuilt or the table goes away. Construction builds the
 * widgets first, then wires the listeners and runs the first search.
 */
package com.ixdezo.gui.widgets.ribbon.commands;

import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.widgets.ribbon.Overlay;
import com.ixdezo.gui.widgets.ribbon.RibbonCanvas;
import com.ixdezo.gui.widgets.ribbon.RibbonResource;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.gui.widgets.ribbon.config.Binding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class CommandSelector extends Overlay {
	private Composite frmHeading;
	private Text text;
	private Composite frmContainer;
	private Label sep;
	private Table table;
	
	/**
	 * Reread from the configuration on every search, so it reflects the last rebuild of the table.
	 */
	private UI.BindingMap bindings;

	/**
	 * Create the composite.
	 * @param parent the parent composite
	 * @param style ignored; the overlay is always created with a border
	 */
	public CommandSelector(Composite parent, int style) {
		super(parent, SWT.BORDER);
		// initGUI must run first because postInitGUI attaches listeners, fonts and columns to the
		// text field and table that initGUI creates.
		initGUI();
		
		postInitGUI();
		
	}
	
	// Initialize the component
	private void initGUI() {
		this.setBackground(SWTResourceManager.getColor(245, 245, 245));
		this.setLayout(new FormLayout());
		
		frmHeading = new Composite(this, SWT.NONE);
		frmHeading.setBackground(SWTResourceManager.getColor(255, 255, 255));
		frmHeading.setLayout(new FormLayout());
		FormData fd_frmHeading = new FormData();
		// The heading strip is a fixed 48 pixels tall across the full width; the list area below
		// fills the rest, with a 4-pixel margin on the right and bottom.
		fd_frmHeading.bottom = new FormAttachment(0, 48);
		fd_frmHeading.right = new FormAttachment(100);
		fd_frmHeading.top = new FormAttachment(0);
		fd_frmHeading.left = new FormAttachment(0);
		frmHeading.setLayoutData(fd_frmHeading);
		
		text = new Text(frmHeading, SWT.NONE);
		text.setForeground(SWTResourceManager.getColor(105, 105, 105));
		FormData fd_text = new FormData();
		fd_text.bottom = new FormAttachment(100, -8);
		fd_text.right = new FormAttachment(100, -7);
		fd_text.top = new FormAttachment(0, 7);
		fd_text.left = new FormAttachment(0, 2);
		text.setLayoutData(fd_text);
		
		frmContainer = new Composite(this, SWT.NONE);
		FormData fd_frmContainer = new FormData();
		fd_frmContainer.top = new FormAttachment(frmHeading);
		fd_frmContainer.bottom = new FormAttachment(100, -4);
		fd_frmContainer.left = new FormAttachment(frmHeading, 0, SWT.LEFT);
		fd_frmContainer.right = new FormAttachment(100, -4);
		frmContainer.setLayoutData(fd_frmContainer);
		frmContainer.setBackground(SWTResourceManager.getColor(245, 245, 245));
		frmContainer.setLayout(new FormLayout());
		
		sep = new Label(frmContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
		sep.setForeground(SWTResourceManager.getColor(211, 211, 211));
		sep.setBackground(SWTResourceManager.getColor(248, 248, 255));
	   FormData fd_label_1 = new FormData();
	   fd_label_1.bottom = new FormAttachment(0, 5);
	   fd_label_1.right = new FormAttachment(100);
	   fd_label_1.top = new FormAttachment(0, 1);
	   fd_label_1.left = new FormAttachment(0);
	   sep.setLayoutData(fd_label_1);
		
		table = new Table(frmContainer, SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// Only selections whose stateMask carries a mouse button trigger a command.
				// Arrow-key moves inside the table carry no button, so they only move the
				// highlight, and Enter triggers through the key handler instead.
				boolean trigger = (evt.stateMask & SWT.BUTTON_MASK) != 0;
				onSelectCommand(trigger);
			}
		});
		table.setBackground(SWTResourceManager.getColor(251, 251, 251));
		FormData fd_table = new FormData();
		fd_table.top = new FormAttachment(sep);
		fd_table.right = new FormAttachment(sep, 0, SWT.RIGHT);
		fd_table.bottom = new FormAttachment(100);
		fd_table.left = new FormAttachment(0, 2);
		table.setLayoutData(fd_table);
	}
	
	protected void onSelectCommand(boolean trigger) {
		// Acts only when exactly one row is selected. Rows for bindings that are out of context
		// have null data, so the overlay still closes but no command runs. The overlay closes
		// before the command is triggered.
		if (trigger && table.getSelectionCount() == 1) {
			Binding binding = (Binding)table.getSelection()[0].getData();
			closeOverlay();
			if (binding != null) UI.Instance.trigger(binding.getCommand());
		}
	}

	@Override
	public void closeOverlay() {
		super.closeOverlay();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	private void postInitGUI() {
		text.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent evt) {}
			
			@Override
			public void keyPressed(KeyEvent evt) {
				// Esc closes the overlay, Enter triggers the selected row, and Down or PageDown
				// moves into the table. Because search has already selected row 0, the move starts
				// at row 1 when there are at least two rows: with 3 rows it selects index 1, and
				// with 1 row it selects index 0.
				if (evt.keyCode == SWT.ESC) {
					closeOverlay();
				} else if (evt.keyCode == SWT.CR || evt.character == '\r') {
					onSelectCommand(true);
				} else if (evt.keyCode == SWT.ARROW_DOWN || evt.keyCode == SWT.PAGE_DOWN) {
					int start = table.getItemCount() > 1 ? 1 : 0;
					table.setSelection(start);
					table.setFocus();
				}
			}
		});
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				search();
			}
		});
		
		table.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent evt) {}
			
			@Override
			public void keyPressed(KeyEvent evt) {
				if (evt.keyCode == SWT.ESC) {
					closeOverlay();
				} else if (evt.keyCode == SWT.CR || evt.character == '\r') {
					onSelectCommand(true);
				} else if ((evt.keyCode == SWT.ARROW_UP || evt.keyCode == SWT.PAGE_UP) && table.getSelectionIndex() == 0) {
					text.setFocus();
				} else if (evt.keyCode == SWT.DEL) {
					text.setText("");
					text.setFocus();
					search();
				} else if (evt.keyCode == SWT.BS) {
					if (text.getText().length() > 0) text.setText(text.getText().substring(0, text.getText().length() - 1));
					text.setSelection(text.getText().length());
					text.setFocus();
					search();
				}
			}
		});

		// Both fonts use the name from the shell's first font data: 14 points for the filter and
		// 10 points for the rows.
		text.setFont(RibbonResource.getFont(RibbonCanvas.Instance.getShell().getFont().getFontData()[0].getName(), 14, SWT.NORMAL));
		table.setFont(RibbonResource.getFont(RibbonCanvas.Instance.getShell().getFont().getFontData()[0].getName(), 10, SWT.NORMAL));

		// Row images are copies that addItem creates for this table, so they are disposed together
		// with it.
		table.addDisposeListener(e -> {
			for (TableItem item : table.getItems()) if (item.getImage() != null) item.getImage().dispose();
		});

		// Two columns: the description at 220 pixels and the right-aligned key stroke at 150
		// pixels.
		TableColumn tcDesc = new TableColumn(table, SWT.NONE);
		tcDesc.setWidth(220);
		
		TableColumn tcStroke = new TableColumn(table, SWT.RIGHT);
		tcStroke.setWidth(150);
		
		search();
		
		// Runs on a later event-loop pass, after construction has finished. It records the control
		// that had focus before the overlay takes it, then focuses the filter and lays out the
		// parent and the overlay, unless the overlay is already disposed.
		RibbonCanvas.Instance.getDisplay().asyncExec(() -> {
			focusedControl = RibbonCanvas.Instance.getDisplay().getFocusControl();
			try {
				if (!isDisposed()) {
					CommandSelector.this.setFocus();
					text.setFocus();
					getParent().layout(true);
					CommandSelector.this.layout();
				}
			} catch (Exception ex) {}
		});
	}

	protected void search() {
		// The criteria are trimmed and lowercased, and each description is lowercased before the
		// test, so matching ignores case.
		String criteria = text.getText().trim().toLowerCase();
		// Images are collected before removeAll and disposed after it, because the rows created
		// them and nothing else holds them.
		ArrayList<Image> oldImages = new ArrayList<Image>();
		for (TableItem item : table.getItems()) if (item.getImage() != null) oldImages.add(item.getImage());
		table.removeAll();
		for (Image oldImage : oldImages) oldImage.dispose();
		// The bindings are read again on every call, so changes to the configuration appear on the
		// next keystroke.
		bindings = UI.Instance.getConfig().getBindings();
		
		ArrayList<Binding> bindingList = new ArrayList<Binding> (bindings.values());

		// Sorting by description keeps each match group in alphabetical order.
		Collections.sort(bindingList, new Comparator<Binding>() {
			@Override
			public int compare(Binding o1, Binding o2) {
				return (ClientUtil.safeString(o1.getDescription()).compareTo(ClientUtil.safeString(o2.getDescription())));
			}
		});
		HashSet<Binding> added = new HashSet<Binding>();
		for (Binding binding: bindingList) {
			// Bindings with no description, or flagged hidefromlist, never appear. A row is
			// enabled in edit mode, or when UI.Instance reports that the binding is in context.
			if (binding.getDescription() == null || binding.getHidefromlist()) continue;
			boolean enabled = UI.Instance.isEditMode() || UI.Instance.inContext(binding);
			String desc = binding.getDescription().toLowerCase();
			
			// First pass: with empty criteria every listed binding is added; otherwise only those
			// whose description starts with the criteria.
			if (criteria.length() == 0 || desc.startsWith(criteria)) {
				added.add(binding);
				addItem(binding, enabled);
			}
		}
		
		// The second pass appends bindings that contain the criteria anywhere else, skipping those
		// already added. For the criteria "op", "Open file" lands in the first group and "Copy" in
		// the second.
		if (criteria.length() > 0) {
			for (Binding binding: bindingList) {
				if (binding.getDescription() == null || binding.getHidefromlist()) continue;
				boolean enabled = UI.Instance.isEditMode() || UI.Instance.inContext(binding);
				String desc = binding.getDescription().toLowerCase();
				
				if (!added.contains(binding) && desc.contains(criteria)) {
					added.add(binding);
					addItem(binding, enabled);
				}
			}
		}
		
		// Preselects the top row, so Enter pressed in the filter runs the best match.
		table.select(0);
	}

	public void addItem(Binding binding, boolean enabled) {
		TableItem tiBinding = new TableItem(table, SWT.NONE);
		tiBinding.setData(binding);
		// A key that is null or starts with an underscore leaves the second column empty. Any
		// other key is parsed through Stroke, so the label uses the platform's modifier names in a
		// fixed order.
		tiBinding.setText(new String[] {binding.getDescription(), binding.getKey() == null || binding.getKey().startsWith("_") ? "" : new Stroke(binding.getKey()).toString()});
		// Disabled rows are greyed and lose their Binding data, which makes onSelectCommand close
		// the overlay without triggering anything.
		if (!enabled) {
			tiBinding.setForeground(RibbonResource.getColor(160, 160, 160));
			tiBinding.setData(null);
		}
		if (binding.getImage() != null) {
			Image image = UI.Instance.getImage(binding.getImage());
			// A new 16 by 16 copy is made for the row, leaving the image returned by UI.Instance
			// untouched. The copy is later disposed by search or by the dispose listener.
			if (image != null)
				tiBinding.setImage(new Image(getShell().getDisplay(), image.getImageData().scaledTo(16, 16)));
		}
	}
}
