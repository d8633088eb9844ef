/*
 * Shows an overlay panel for diagram print settings: an orientation toggle, a page-border toggle,
 * a paper-size combo and a print button. The constructor builds the widgets first and only then
 * wires them to the application's print settings, because postInitGUI reads and configures widgets
 * that initGUI creates. Each toggle flips a flag on the shared settings object, passes the whole
 * global settings to the services for persistence, and then mirrors the flag in the button's
 * checked state. Any failure during wiring or toggling is caught and shown through
 * UIExceptionHandler rather than propagated.
 */
package com.ixdezo.gui.modelling.diagram.printing;

import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.config.PrintDiagramSettings;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.Overlay;
import com.ixdezo.gui.widgets.ribbon.RibbonCanvas;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.gui.widgets.ribbon.panel.PanelButton;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.SWTResourceManager;

public class PrintPanel extends Overlay {
	private Label lblHeading;
	private Combo coPaperSize;

	private Label lblShowBorders;
	private PanelButton pbPaperOrientation;
	private PanelButton pbShowBorders;
	private PanelButton pbPrintNow;
	private Label lblDirection;
	private Label lblPrintNow;

	/**
	 * Print settings object taken from the application's global settings in postInitGUI; the
	 * toggle and combo handlers change it and then persist the enclosing global settings.
	 */
	private PrintDiagramSettings settings;
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public PrintPanel(Composite parent, int style) {
		// The style argument is not passed on: the overlay is always created with NO_BACKGROUND,
		// so SWT does not clear the background before the paint listener added in postInitGUI
		// runs.
		super(parent, SWT.NO_BACKGROUND);

		// initGUI must run first, because postInitGUI configures the buttons and labels it
		// creates.
		this.initGUI();
		this.postInitGUI();
	}

	private void initGUI() {
		// Set Layout
		this.setLayout(null);
		
		// Heading
		lblHeading = new Label(this, SWT.CENTER);
		// With a null layout every child is placed by absolute pixel bounds, so moving one widget
		// means checking that it does not overlap the others.
		lblHeading.setBounds(12, 35, 169, 15);
		lblHeading.setFont(SWTResourceManager.getBoldFont(this.getFont()));
		lblHeading.setText("Diagram Print Settings");
		
		coPaperSize = new Combo(this, SWT.READ_ONLY);
		coPaperSize.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				PrintPanel.this.onSelectPaperSize();
			}
		});
		coPaperSize.setBounds(18, 149, 162, 23);
		// Single empty placeholder item; postInitGUI replaces the whole item list with the
		// registered paper sizes.
		coPaperSize.setItems(new String[] {""});
		
		// Labels of Icons
		lblShowBorders = new Label(this, SWT.CENTER);
		lblShowBorders.setBounds(107, 101, 80, 34);
		// The text breaks onto two lines, which is why this label is 34 pixels tall while the
		// orientation label is 15.
		lblShowBorders.setText("Show page\r\nborders");
		
		// Add icons
		pbPaperOrientation = new PanelButton(this, SWT.CENTER);
		pbPaperOrientation.setBounds(35, 62, 32, 32);
		pbPaperOrientation.setImage("img_print_orientation_portrait_large");
		
		pbShowBorders = new PanelButton(this, SWT.CENTER);
		pbShowBorders.setBounds(130, 62, 32, 32);
		pbShowBorders.setImage("img_print_show_sheets_large");

		// Commit print
		pbPrintNow = new PanelButton(this, SWT.NONE);
		pbPrintNow.setBounds(81, 204, 32, 32);
		pbPrintNow.setImage("img_print_large");
		
		lblDirection = new Label(this, SWT.CENTER);
		lblDirection.setBounds(12, 101, 77, 15);
		lblDirection.setText("Orientation");
		
		lblPrintNow = new Label(this, SWT.CENTER);
		lblPrintNow.setText("Print Now");
		lblPrintNow.setBounds(42, 240, 113, 15);
		
	}
	
	private void postInitGUI() {
		try {
			// Fetch settings reference
			this.settings = Application.getInstance().getGlobalSettings().getPrintSettings();
			
			// Initialize panel buttons
			pbPaperOrientation.setCommand("cmd_diagram_print_paper_orientation");
			// Button states start from the persisted flags, so the panel opens showing the last
			// saved orientation and border choice.
			pbPaperOrientation.setChecked(this.settings.getRotated());
			pbPaperOrientation.setSubtitle(lblDirection);
			
			pbShowBorders.setCommand("cmd_diagram_print_show_borders");
			pbShowBorders.setChecked(this.settings.getShowborders());
			pbShowBorders.setSubtitle(lblShowBorders);
			
			pbPrintNow.setCommand("cmd_diagram_print");
			pbPrintNow.setSubtitle(lblPrintNow);
			
			// Bind commands locally
			UI.Instance.bind("cmd_diagram_print_paper_orientation", (evt) -> { this.onChangePaperOrientation(); });
			UI.Instance.bind("cmd_diagram_print_show_borders", (evt) -> { this.onChangeShowBorders(); });
			
			// Remember the currently focused control
			focusedControl = RibbonCanvas.Instance.getDisplay().getFocusControl();
			 
			// Add paint listener
			addPaintListener(new PaintListener() { @Override public void paintControl(PaintEvent evt) { PrintPanel.this.draw(evt); }});
			
			// --- LOAD OPTIONS ---
			
			// Load last paper size or default
			String selectedPaper = this.settings.getPaper();
			// Fallback paper comes from the locale: A4 where the metric system applies, Letter in
			// the US or Canada.
			PaperSize defaultSize = PrintUtils.getDefaultPaperSize();
			
			// Add options
			this.coPaperSize.setItems(PrintUtils.getPaperSizes().stream().map((size) -> { return size.toString(); }).toArray((i) -> { return new String[i]; }));
			
			// Set text
			if (selectedPaper != null && selectedPaper.trim().length() != 0) {
				this.coPaperSize.setText(selectedPaper);
			} else {
				this.coPaperSize.setText(defaultSize.toString());
			}
		} catch (final Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}
	
	@SuppressWarnings("unused")
	private void onChangePaperOrientation() {
		try {
			// Read current print settings from application
			GlobalSettings globalSettings = Application.getInstance().getGlobalSettings();
			
			// Invert parameter
			this.settings.setRotated(!this.settings.getRotated());
			
			// Persist settings
			Application.getInstance().getServices().putSettings(globalSettings);
	
			// The checked state is set last and only after putSettings returns; if persisting
			// throws, the flag stays flipped in memory while the button keeps its old state.
			this.pbPaperOrientation.setChecked(this.settings.getRotated());
		} catch (final Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}
	
	@SuppressWarnings("unused")
	private void onChangeShowBorders() {
		try {
			// Read current print settings from application
			GlobalSettings globalSettings = Application.getInstance().getGlobalSettings();
			
			// Invert parameter
			this.settings.setShowborders(!this.settings.getShowborders());

			// Persist settings
			Application.getInstance().getServices().putSettings(globalSettings);

			this.pbShowBorders.setChecked(this.settings.getShowborders());
		} catch (final Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}
	
	@SuppressWarnings("unused")
	protected void onSelectLabel(MouseEvent evt) {
		try {
			Label lbl = (Label) evt.widget;
			lbl.setImage(UI.Instance.getImageWithOverlay("img_print_orientation_portrait_large", "img_checked"));
			lbl.redraw();
			
			
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void checkSubclass() {
		//Allow subclassing
	}

	/**
	 * Pack, resize and make visible
	 */
	public void show() {
		// Autofit and pack
		pack();
		
		// Get size
		Point targetSize = this.getSize();
		// Adds a 15 pixel margin to the packed size on each axis, e.g. a packed 190x260 panel is
		// shown at 205x275.
		targetSize.x += 15;
		targetSize.y += 15;
		this.setSize(targetSize);
		
		// Show
		this.setVisible(true);
	}
	
	@SuppressWarnings("unused")
	protected void onSelectPaperSize() {
		// Stores whatever text the combo shows as the paper name, persists the global settings,
		// then reapplies the border flag to its button.
		try {
			// Read current print settings from application
			GlobalSettings globalSettings = Application.getInstance().getGlobalSettings();
			
			// Save value
			this.settings.setPaper(this.coPaperSize.getText());
			
			// Persist settings
			Application.getInstance().getServices().putSettings(globalSettings);

			// Bring state back in
			this.pbShowBorders.setChecked(this.settings.getShowborders());
		} catch (final Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}
}
