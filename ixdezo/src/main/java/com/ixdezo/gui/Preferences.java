/*
 * Shows a modal preferences dialog that edits the application's global settings across three tabs:
 * appearance, SQL scripting and advanced options. open() builds the widgets in initGUI, fills them
 * from the settings in postInitGUI, then runs an event loop until the shell is disposed. Colors
 * and the diagram font are kept as data on their preview labels, and the picker, preset and
 * repaint methods all read or write that data. onSave copies the edited values back into the
 * settings object and persists them. Only then does it set the result the caller receives.
 */
package com.ixdezo.gui;

import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.gui.modelling.ModellingConstants;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Implementing ModellingConstants lets the ROUTING_TYPE_* constants be used unqualified in the
 * routing-style switch and combo data.
 */
public class Preferences extends Dialog implements ModellingConstants {

	/**
	 * These names serve both as the preset combo items and as the switch cases in onPresetChanged,
	 * so a selection only matches when the item text is exactly one of these constants.
	 */
	private static final String PRESET_YELLOW = "Yellow";
	private static final String PRESET_DARK = "Dark";
	private static final String PRESET_PLAIN_WHITE = "Plain white";
	private static final String PRESET_HIGH_CONTRAST = "High contrast";

	/**
	 * Stays null when the dialog is cancelled or closed from the window frame, and holds the saved
	 * settings object only after a successful save.
	 */
	protected Object result;
	protected Shell shell;
	
	/**
	 * Loaded in postInitGUI and mutated in onSave; it is null until open() has run postInitGUI.
	 */
	private GlobalSettings settings;
	
	private Composite composite;
	private Label label;
	private Label lblPreferences;
	private CTabFolder tabFolder;
	private CTabItem tabDiagram;
	private Button btnsave;
	private Button btnCancel;
	
	private Composite frmDiagram;
	private Label lblSnapGridSize;
	private Text txtSnap;
	private Label lblBackgroundColor;
	/**
	 * Each color preview label keeps its current Color in getData(); the visible background and
	 * the "R;G;B" text are only derived from that by updateColorLabel.
	 */
	private Label colorBackground;
	private Label lblDiagramFont;
	private Label fontDiagram;
	private Label lblEntityBgColor;
	private Label colorEntityBackground;
	private Label lblTextColor;
	private Label colorColumnText;
	private Label lblPleaseNoteThat;
	private Group grpColors;
	private Label lblPresets;
	private Combo coPresets;
	private Label lblRelationshipLines;
	private Label colorLine;
	
	private CTabItem tabSqlScripting;
	private Composite frmScripting;
	private Label lblMaximumRowsTo;
	private Text txtMaxRows;
	private Group grpRelationships;
	private Group grpGeneral;
	private Label lblDefaultStyle;
	private Combo coRelStyle;
	private Button cbRelStyleShowName;
	private Button cbRelStyleShowColumnNames;
	private Button cbRelStyleShowTargetEntityName;
	private Label lblRibbon;
	private Label colorRibbonBackground;
	private CTabItem tabAdvanced;
	private Composite frmAutoUpdate;
	private Button cbAutoCheck;
	private Label lblIfEnabledKeydeveloper;
	private Label lblWhenAnUpdate;
	private Button cbDevMode;
	private Label lblIfEnabledSet;
	
	/**
	 * @wbp.parser.constructor
	 */
	public Preferences(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// initGUI must run first because postInitGUI writes into the widgets it creates; without
		// that order every field access there would hit null.
		initGUI();
		postInitGUI();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until onSave or onCancel closes the shell (or the user closes the
		// window), which makes the dialog modal from the caller's point of view.
		while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
		}
		return result;
	}

	private void initGUI() {
		shell = new Shell(getParent(), getStyle());
		// The shell uses a fixed initial size; postInitGUI centers it on screen after the widgets
		// are filled.
		shell.setSize(666, 636);
		shell.setText("Preferences");
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FormLayout());
		
		label = new Label(composite, SWT.NONE);
		label.setImage(UI.Instance.getImage("img_preferences_large"));
		FormData fd_label = new FormData();
		fd_label.top = new FormAttachment(0, 20);
		fd_label.left = new FormAttachment(0, 16);
		label.setLayoutData(fd_label);
		
		lblPreferences = new Label(composite, SWT.NONE);
		lblPreferences.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.NORMAL));
		FormData fd_lblPreferences = new FormData();
		fd_lblPreferences.top = new FormAttachment(0, 11);
		fd_lblPreferences.bottom = new FormAttachment(0, 36);
		fd_lblPreferences.right = new FormAttachment(0, 168);
		fd_lblPreferences.left = new FormAttachment(0, 69);
		lblPreferences.setLayoutData(fd_lblPreferences);
		lblPreferences.setText("Preferences");
		
		tabFolder = new CTabFolder(composite, SWT.BORDER | SWT.FLAT);
		FormData fd_tabFolder = new FormData();
		// Negative offsets against 100 attach to the right and bottom edges, so the tab folder
		// grows with the shell while leaving a 49-pixel strip at the bottom for the Save and
		// Cancel buttons.
		fd_tabFolder.bottom = new FormAttachment(100, -49);
		fd_tabFolder.right = new FormAttachment(100, -20);
		fd_tabFolder.top = new FormAttachment(0, 68);
		fd_tabFolder.left = new FormAttachment(0, 16);
		tabFolder.setLayoutData(fd_tabFolder);
		tabFolder.setSelectionBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		tabDiagram = new CTabItem(tabFolder, SWT.NONE);
		tabDiagram.setText(" Appearance ");
		
		// frmDiagram gets no layout, so the groups below are positioned purely by their setBounds
		// values and will not reflow if the dialog is resized.
		frmDiagram = new Composite(tabFolder, SWT.NONE);
		tabDiagram.setControl(frmDiagram);
		
		grpColors = new Group(frmDiagram, SWT.NONE);
		grpColors.setText("Colors");
		grpColors.setBounds(10, 273, 602, 183);
		
		lblBackgroundColor = new Label(grpColors, SWT.NONE);
		lblBackgroundColor.setBounds(20, 45, 92, 15);
		lblBackgroundColor.setText("Diagram sheet:");
		
		// Mouse-up on any color preview opens the color picker for that label, making the label
		// itself act as the button.
		colorBackground = new Label(grpColors, SWT.SHADOW_NONE | SWT.BORDER | SWT.CENTER);
		colorBackground.setBounds(125, 44, 77, 21);
		colorBackground.setAlignment(SWT.CENTER);
		colorBackground.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent arg0) {
				onColor(colorBackground);
			}
		});
		
		lblEntityBgColor = new Label(grpColors, SWT.NONE);
		lblEntityBgColor.setBounds(20, 77, 86, 15);
		lblEntityBgColor.setText("Entity:");
		
		colorEntityBackground = new Label(grpColors, SWT.SHADOW_NONE | SWT.BORDER | SWT.CENTER);
		colorEntityBackground.setBounds(125, 75, 77, 21);
		colorEntityBackground.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent evt) {
				onColor(colorEntityBackground);
			}
		});
		// This placeholder white text and background are overwritten by setColorLabels in
		// postInitGUI once the real setting values are attached as data.
		colorEntityBackground.setText("255;255;255");
		colorEntityBackground.setForeground(SWTResourceManager.getColor(0, 0, 0));
		colorEntityBackground.setBackground(SWTResourceManager.getColor(255, 255, 255));
		colorEntityBackground.setAlignment(SWT.CENTER);
		
		lblTextColor = new Label(grpColors, SWT.NONE);
		lblTextColor.setBounds(20, 138, 92, 15);
		lblTextColor.setText("Text color:");
		
		colorColumnText = new Label(grpColors, SWT.SHADOW_NONE | SWT.BORDER | SWT.CENTER);
		colorColumnText.setBounds(125, 136, 77, 21);
		colorColumnText.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent evt) {
				onColor(colorColumnText);
			}
		});
		colorColumnText.setText("255;255;255");
		colorColumnText.setForeground(SWTResourceManager.getColor(0, 0, 0));
		colorColumnText.setBackground(SWTResourceManager.getColor(255, 255, 255));
		colorColumnText.setAlignment(SWT.CENTER);
		
		lblPresets = new Label(grpColors, SWT.NONE);
		lblPresets.setBounds(267, 45, 55, 15);
		lblPresets.setText("Presets:");
		
		// Read-only combo, so its text can only be one of the four preset names and
		// onPresetChanged never sees free-typed values.
		coPresets = new Combo(grpColors, SWT.READ_ONLY);
		coPresets.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onPresetChanged();
			}
		});
		coPresets.setItems(new String[] {PRESET_PLAIN_WHITE, PRESET_DARK, PRESET_YELLOW, PRESET_HIGH_CONTRAST});
		coPresets.setBounds(328, 42, 172, 23);
		
		lblRelationshipLines = new Label(grpColors, SWT.NONE);
		lblRelationshipLines.setBounds(20, 108, 101, 15);
		lblRelationshipLines.setText("Line color:");
		
		colorLine = new Label(grpColors, SWT.SHADOW_NONE | SWT.BORDER | SWT.CENTER);
		colorLine.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent evt) {
				onColor(colorLine);
			}
		});
		colorLine.setText("255;255;255");
		colorLine.setForeground(SWTResourceManager.getColor(0, 0, 0));
		colorLine.setBackground(SWTResourceManager.getColor(255, 255, 255));
		colorLine.setAlignment(SWT.CENTER);
		colorLine.setToolTipText("This line color is used on entity outlines and relationship lines.");
		colorLine.setBounds(125, 105, 77, 21);
		
		lblRibbon = new Label(grpColors, SWT.NONE);
		lblRibbon.setBounds(267, 138, 55, 15);
		lblRibbon.setText("Ribbon:");
		
		colorRibbonBackground = new Label(grpColors, SWT.SHADOW_NONE | SWT.BORDER | SWT.CENTER);
		colorRibbonBackground.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent evt) {
				onColor(colorRibbonBackground);
			}
		});
		colorRibbonBackground.setText("255;255;255");
		colorRibbonBackground.setForeground(SWTResourceManager.getColor(0, 0, 0));
		colorRibbonBackground.setBackground(SWTResourceManager.getColor(255, 255, 255));
		colorRibbonBackground.setAlignment(SWT.CENTER);
		colorRibbonBackground.setBounds(328, 136, 77, 21);
		
		grpRelationships = new Group(frmDiagram, SWT.NONE);
		grpRelationships.setText("Relationships");
		grpRelationships.setBounds(10, 144, 602, 108);
		grpRelationships.setLayout(null);
		
		lblDefaultStyle = new Label(grpRelationships, SWT.NONE);
		lblDefaultStyle.setBounds(10, 32, 81, 15);
		lblDefaultStyle.setText("Routing style:");
		
		// Items and their index-to-value data are added later in setRoutingStyles, after the
		// settings are loaded.
		coRelStyle = new Combo(grpRelationships, SWT.READ_ONLY);
		coRelStyle.setBounds(97, 29, 130, 23);
		
		cbRelStyleShowName = new Button(grpRelationships, SWT.CHECK);
		cbRelStyleShowName.setBounds(328, 29, 197, 16);
		cbRelStyleShowName.setText(" Show relationship name");
		
		cbRelStyleShowColumnNames = new Button(grpRelationships, SWT.CHECK);
		cbRelStyleShowColumnNames.setBounds(328, 51, 228, 16);
		cbRelStyleShowColumnNames.setText(" Show foreign key column names");
		
		cbRelStyleShowTargetEntityName = new Button(grpRelationships, SWT.CHECK);
		cbRelStyleShowTargetEntityName.setBounds(328, 73, 197, 16);
		cbRelStyleShowTargetEntityName.setText(" Show name of target entity");
		
		grpGeneral = new Group(frmDiagram, SWT.NONE);
		grpGeneral.setText("General");
		grpGeneral.setBounds(10, 20, 602, 101);
		grpGeneral.setLayout(null);
		
		lblSnapGridSize = new Label(grpGeneral, SWT.NONE);
		lblSnapGridSize.setBounds(10, 46, 80, 15);
		lblSnapGridSize.setText("Snap size:");
		
		txtSnap = new Text(grpGeneral, SWT.BORDER);
		txtSnap.setBounds(94, 43, 77, 21);
		
		lblDiagramFont = new Label(grpGeneral, SWT.NONE);
		lblDiagramFont.setBounds(243, 47, 80, 15);
		lblDiagramFont.setText("Diagram font:");
		
		// The font preview label is clicked to open the font picker, and setFontLabels renders its
		// own text in the chosen font.
		fontDiagram = new Label(grpGeneral, SWT.BORDER | SWT.CENTER);
		fontDiagram.setBounds(329, 37, 230, 39);
		fontDiagram.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent evt) {
				onFont(fontDiagram);
			}
		});
		fontDiagram.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		fontDiagram.setText("...");
		
		tabSqlScripting = new CTabItem(tabFolder, SWT.NONE);
		tabSqlScripting.setText("  SQL Scripting ");
		
		frmScripting = new Composite(tabFolder, SWT.NONE);
		tabSqlScripting.setControl(frmScripting);
		frmScripting.setLayout(null);
		
		lblMaximumRowsTo = new Label(frmScripting, SWT.NONE);
		lblMaximumRowsTo.setBounds(23, 27, 205, 15);
		lblMaximumRowsTo.setText("Maximum rows to display in queries:");
		
		txtMaxRows = new Text(frmScripting, SWT.BORDER);
		txtMaxRows.setBounds(23, 48, 76, 21);
		
		tabAdvanced = new CTabItem(tabFolder, SWT.NONE);
		tabAdvanced.setText("Advanced");
		
		frmAutoUpdate = new Composite(tabFolder, SWT.NONE);
		tabAdvanced.setControl(frmAutoUpdate);
		frmAutoUpdate.setLayout(new FormLayout());
		
		cbAutoCheck = new Button(frmAutoUpdate, SWT.CHECK);
		FormData fd_cbAutoCheck = new FormData();
		fd_cbAutoCheck.top = new FormAttachment(0, 40);
		cbAutoCheck.setLayoutData(fd_cbAutoCheck);
		cbAutoCheck.setText("Automatically check for new versions");
		
		lblIfEnabledKeydeveloper = new Label(frmAutoUpdate, SWT.NONE);
		// This left attachment is set after setLayoutData was called, but FormLayout reads the
		// FormData object at layout time, so it still places the checkbox 28 pixels from the left.
		fd_cbAutoCheck.left = new FormAttachment(0, 28);
		lblIfEnabledKeydeveloper.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		FormData fd_lblIfEnabledKeydeveloper = new FormData();
		fd_lblIfEnabledKeydeveloper.left = new FormAttachment(0, 28);
		fd_lblIfEnabledKeydeveloper.top = new FormAttachment(0, 78);
		lblIfEnabledKeydeveloper.setLayoutData(fd_lblIfEnabledKeydeveloper);
		lblIfEnabledKeydeveloper.setText("If enabled, KeyDeveloper will periodically check if a new version is available.");
		
		lblWhenAnUpdate = new Label(frmAutoUpdate, SWT.NONE);
		lblWhenAnUpdate.setText("When an update is available, the installer will be automatically downloaded in the background.");
		lblWhenAnUpdate.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		FormData fd_lblWhenAnUpdate = new FormData();
		fd_lblWhenAnUpdate.top = new FormAttachment(0, 104);
		fd_lblWhenAnUpdate.left = new FormAttachment(0, 28);
		lblWhenAnUpdate.setLayoutData(fd_lblWhenAnUpdate);
		
		cbDevMode = new Button(frmAutoUpdate, SWT.CHECK);
		FormData fd_cbDevMode = new FormData();
		fd_cbDevMode.top = new FormAttachment(0, 160);
		// Aligning to the left edge of lblWhenAnUpdate puts the dev-mode checkbox at the same
		// 28-pixel indent as the auto-update controls.
		fd_cbDevMode.left = new FormAttachment(lblWhenAnUpdate, 0, SWT.LEFT);
		cbDevMode.setLayoutData(fd_cbDevMode);
		cbDevMode.setText("Development mode");
		
		lblIfEnabledSet = new Label(frmAutoUpdate, SWT.NONE);
		lblIfEnabledSet.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		FormData fd_lblIfEnabledSet = new FormData();
		fd_lblIfEnabledSet.top = new FormAttachment(0, 196);
		fd_lblIfEnabledSet.left = new FormAttachment(cbDevMode, 0, SWT.LEFT);
		lblIfEnabledSet.setLayoutData(fd_lblIfEnabledSet);
		lblIfEnabledSet.setText("Sets KeyDeveloper in development mode on startup. See documentation for more information.");
		
		btnsave = new Button(composite, SWT.NONE);
		btnsave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onSave();
			}
		});
		FormData fd_btnsave = new FormData();
		// The Save button spans from 176 to 102 pixels left of the right edge, sitting just left
		// of Cancel in the bottom strip reserved below the tab folder.
		fd_btnsave.left = new FormAttachment(100, -176);
		fd_btnsave.bottom = new FormAttachment(100, -12);
		fd_btnsave.right = new FormAttachment(100, -102);
		btnsave.setLayoutData(fd_btnsave);
		btnsave.setText("&Save");
		
		btnCancel = new Button(composite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCancel();
			}
		});
		FormData fd_btnCancel = new FormData();
		fd_btnCancel.left = new FormAttachment(100, -96);
		fd_btnCancel.bottom = new FormAttachment(100, -12);
		fd_btnCancel.right = new FormAttachment(100, -22);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("Cancel");
		
		lblPleaseNoteThat = new Label(composite, SWT.NONE);
		FormData fd_lblPleaseNoteThat = new FormData();
		fd_lblPleaseNoteThat.right = new FormAttachment(0, 536);
		fd_lblPleaseNoteThat.top = new FormAttachment(0, 39);
		fd_lblPleaseNoteThat.left = new FormAttachment(0, 70);
		lblPleaseNoteThat.setLayoutData(fd_lblPleaseNoteThat);
		lblPleaseNoteThat.setText("Note that some changes take effect the next time you start the application.");
	}

	protected void onPresetChanged() {
		// A preset only replaces the data stored on the preview labels; nothing reaches the
		// settings until Save, so Cancel discards a preset choice.
		switch (coPresets.getText()) {
			case PRESET_PLAIN_WHITE :
				colorBackground.setData(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				colorEntityBackground.setData(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				colorColumnText.setData(SWTResourceManager.getColor(SWT.COLOR_BLACK));
				colorLine.setData(SWTResourceManager.getColor(72, 72, 72));
				break;
			case PRESET_DARK :
				colorBackground.setData(SWTResourceManager.getColor(250, 250, 250));
				colorEntityBackground.setData(SWTResourceManager.getColor(115, 115, 115));
				colorColumnText.setData(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				colorLine.setData(SWTResourceManager.getColor(72, 72, 72));
				break;
			case PRESET_YELLOW :
				colorBackground.setData(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				colorEntityBackground.setData(SWTResourceManager.getColor(255, 255, 223));
				colorColumnText.setData(SWTResourceManager.getColor(SWT.COLOR_BLACK));
				colorLine.setData(SWTResourceManager.getColor(72, 72, 72));
				break;
			case PRESET_HIGH_CONTRAST :
				colorBackground.setData(SWTResourceManager.getColor(SWT.COLOR_BLACK));
				colorEntityBackground.setData(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				colorColumnText.setData(SWTResourceManager.getColor(SWT.COLOR_BLACK));
				colorLine.setData(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				break;
		}
		// The ribbon color is reset to this blue for every preset, including selections that match
		// none of the cases.
		colorRibbonBackground.setData(SWTResourceManager.getColor(42, 87, 154));
		// Repaints all five previews from their new data so the user sees the preset immediately.
		setColorLabels();
	}

	protected void onFont(Label fontDiagram) {
		FontDialog dlg = new FontDialog(shell);
		// Preselects the dialog with the first FontData of the current font, so the picker opens
		// on the font already in use.
		if (fontDiagram.getData() != null)
			dlg.setFontData(((Font)fontDiagram.getData()).getFontData()[0]);
		dlg.setText("Choose font");
		FontData fontData = dlg.open();
		// A null result means the user cancelled the picker, in which case the previous font data
		// stays untouched.
		if (fontData != null) {
			// Only name, height and style are carried from the picker into the new font.
			Font font = SWTResourceManager.getFont(fontData.getName(), fontData.getHeight(), fontData.getStyle());
			fontDiagram.setData(font);
		}
		// Runs even after a cancel so the preview always reflects whatever font is stored as data.
		setFontLabels();
	}

	protected void onColor(Label lblColor) {
		ColorDialog dlg = new ColorDialog(shell);
		// Seeds the picker with the label's current color; with no data the picker opens on its
		// own default.
		if (lblColor.getData() != null)
			dlg.setRGB(((Color)lblColor.getData()).getRGB());
		dlg.setText("Select color");
		RGB newColor = dlg.open();
		// ColorDialog returns null on cancel, leaving the label's color data unchanged.
		if (newColor != null) {
			Color color = SWTResourceManager.getColor(newColor);
			lblColor.setData(color);
		}		
		setColorLabels();
	}

	/**
	 * Copies every setting into its widget before the three repaint helpers run, since those
	 * helpers read the label data set here.
	 */
	private void postInitGUI() {
		this.settings = Application.getInstance().getGlobalSettings();
		// A missing snap size leaves the text field empty rather than showing a value.
		if(settings.getDiagramSnapSize() != null) txtSnap.setText(settings.getDiagramSnapSize().toString());
		// The getter falls back to 1500 rows, so an unset max-rows value shows 1500.
		txtMaxRows.setText(settings.getSqlMaxResultRows().toString());
		
		this.colorRibbonBackground.setData(settings.getRibbonBackground());
		
		// updateColorLabel reads these colors directly, so each of these getters must return a
		// non-null Color or the repaint below fails.
		this.colorBackground.setData(settings.getDiagramBackground());
		this.colorEntityBackground.setData(settings.getEntityBgColor());
		this.colorColumnText.setData(settings.getDiagramColumnTextColor());
		this.colorLine.setData(settings.getDiagramLineColor());
		// setFontLabels casts and dereferences this font, so the diagram font setting must be
		// non-null as well.
		this.fontDiagram.setData(settings.getDiagramFont());
		
		this.cbRelStyleShowColumnNames.setSelection(settings.getRelLabelShowColNames());
		this.cbRelStyleShowName.setSelection(settings.getRelLabelShowName());
		this.cbRelStyleShowTargetEntityName.setSelection(settings.getRelLabelShowTargetEntityName());
		
		this.cbAutoCheck.setSelection(settings.getAutoupdateEnabled());
		this.cbDevMode.setSelection(settings.getDevelopmentMode());
		setColorLabels();
		setFontLabels();
		// setRoutingStyles can throw on an unknown stored style, which aborts open() before the
		// shell is shown.
		setRoutingStyles();
		
		// Centering happens last so the shell already has its final size when it is positioned.
		ClientUtil.centerShell(shell);
	}

	private void setRoutingStyles() {
		coRelStyle.add("Elbow");
		coRelStyle.add("Straight line");
		coRelStyle.add("Centered line");
		// combo index -> routing style value
		coRelStyle.setData("0",ROUTING_TYPE_PATH);
		coRelStyle.setData("1",ROUTING_TYPE_STRAIGHT);
		coRelStyle.setData("2",ROUTING_TYPE_STRAIGHT_CENTERED);
		
		// The switch unboxes this Integer, so a null routing style would fail here just as an
		// unlisted value hits the default case.
		Integer routingStyle = settings.getDefaultRoutingStyle();
		switch (routingStyle) {
		// For example a stored ROUTING_TYPE_STRAIGHT selects index 1, and onSave later reads the
		// data under key "1" to get the same constant back.
		case ROUTING_TYPE_STRAIGHT :
			coRelStyle.select(1);
			break;
		case ROUTING_TYPE_STRAIGHT_CENTERED :
			coRelStyle.select(2);
			break;
		case ROUTING_TYPE_PATH :
			coRelStyle.select(0);
			break;
		default :
			throw new RuntimeException("Invalid routing style: " + routingStyle);
		
		} 
	}

	private void setFontLabels() {
		// Showing the label in its own font gives a live preview; the text then names the first
		// FontData entry, for example "Segoe UI 9".
		fontDiagram.setFont((Font)fontDiagram.getData());
		fontDiagram.setText(fontDiagram.getFont().getFontData()[0].getName() + " " + fontDiagram.getFont().getFontData()[0].getHeight());
	}

	private void setColorLabels() {
		// Repaints all five previews on every call, so the pickers and presets never need to track
		// which one changed.
		updateColorLabel(this.colorBackground);
		updateColorLabel(this.colorEntityBackground);
		updateColorLabel(this.colorColumnText);
		updateColorLabel(this.colorLine);
		updateColorLabel(this.colorRibbonBackground);
	}

	private void updateColorLabel(Label label) {
		Color bgColor = (Color)label.getData();
		// The foreground is chosen from the background just set, keeping the "R;G;B" text readable
		// on both light and dark swatches.
		label.setBackground(bgColor);
		label.setForeground(getContrastColor(label.getBackground()));
		// Shows the components joined by semicolons, for example the preset ribbon blue appears as
		// "42;87;154".
		String text = bgColor.getRed() + ";" + bgColor.getGreen() + ";" + bgColor.getBlue();
		label.setText(text);
	}

	private static Color getContrastColor(Color bg) {
	    // Weights 299, 587 and 114 sum to 1000, giving perceived brightness from 0 to 255; the
	    // division is integer before widening to double, so the ribbon blue 42,87,154 gives
	    // 81183/1000 = 81, below 128, so white text is used.
	    double y = (299 * bg.getRed() + 587 * bg.getGreen() + 114 * bg.getBlue()) / 1000;
	    // Bright backgrounds (brightness 128 or more) get black text and darker ones white; pure
	    // white gives 255000/1000 = 255 and therefore black.
	    return y >= 128.0 ? SWTResourceManager.getColor(SWT.COLOR_BLACK) : SWTResourceManager.getColor(SWT.COLOR_WHITE);
	}

	protected void onCancel() {
		// Clearing result tells the caller of open() that nothing was saved; closing the shell
		// ends the event loop there.
		result = null;
		shell.close();
	}
	
	protected void onSave() {
		// Both numeric fields are read with ClientUtil.safeInt and stored in the settings object
		// before the color checks.
		this.settings.setDiagramSnapSize(ClientUtil.safeInt(txtSnap,null));
		this.settings.setSqlMaxResultRows(ClientUtil.safeInt(txtMaxRows,null));
		
		// Each color setter is called only when the stored color differs from the label's data, so
		// an untouched color is not written again.
		if(!this.settings.getDiagramBackground().equals(this.colorBackground.getData())) {
			this.settings.setDiagramBackground((Color)this.colorBackground.getData());
		}
		if(!this.settings.getEntityBgColor().equals(this.colorEntityBackground.getData())) {
			this.settings.setDiagramEntityBgColor((Color)this.colorEntityBackground.getData());
		}
		if(!this.settings.getDiagramLineColor().equals(this.colorLine.getData())) {
			this.settings.setDiagramLineColor((Color)this.colorLine.getData());
		}
		if(!this.settings.getDiagramColumnTextColor().equals(this.colorColumnText.getData())) {
			this.settings.setDiagramColumnTextColor((Color)this.colorColumnText.getData());
		}
		// Here the comparison starts from the label data, which postInitGUI filled from the
		// settings, so that data must be non-null when Save is pressed.
		if(!this.fontDiagram.getData().equals(this.settings.getDiagramFont())) {
			this.settings.setDiagramFont((Font)this.fontDiagram.getData());
		}
		if(!this.settings.getRibbonBackground().equals(this.colorRibbonBackground.getData())) {
			this.settings.setRibbonBackground((Color)this.colorRibbonBackground.getData());
		}
		
		// The routing style is written unconditionally: the selected index becomes a string key,
		// for example index 2 gives "2", whose data is ROUTING_TYPE_STRAIGHT_CENTERED.
		this.settings.setDefaulRoutingStyle(
				(Integer)coRelStyle.getData(new Integer(coRelStyle.getSelectionIndex()).toString()));
		
		// Boolean options follow the same pattern as the colors and call a setter only when the
		// checkbox state differs from the stored value.
		if(this.cbRelStyleShowName.getSelection() != this.settings.getRelLabelShowName()) {
			this.settings.setRelLabelShowName(this.cbRelStyleShowName.getSelection());
		}
		if(this.cbRelStyleShowColumnNames.getSelection() != this.settings.getRelLabelShowColNames()) {
			this.settings.setRelLabelShowColNames(this.cbRelStyleShowColumnNames.getSelection());
		}
		if(this.cbRelStyleShowTargetEntityName.getSelection() != this.settings.getRelLabelShowTargetEntityName()) {
			this.settings.setRelLabelShowTargetEntityName(this.cbRelStyleShowTargetEntityName.getSelection());
		}
		if(this.cbAutoCheck.getSelection() != this.settings.getAutoupdateEnabled()) {
			this.settings.setAutoupdateEnabled(this.cbAutoCheck.getSelection());
		}
		if(this.cbDevMode.getSelection() != this.settings.getDevelopmentMode()) {
			this.settings.setDevelopmentMode(this.cbDevMode.getSelection());
		}
		
		try {
			// The settings object has already been changed by the setters above before this call;
			// if persisting throws, the dialog stays open with result unchanged and the error is
			// shown.
			Application.getInstance().getServices().putSettings(this.settings);
			// result is set and the shell closed only after putSettings returns, so the caller
			// gets the settings back only after a successful save.
			result = this.settings;
			shell.close();
		}
		catch(Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}
}
