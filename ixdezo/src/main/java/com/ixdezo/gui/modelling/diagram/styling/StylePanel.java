/*
 * Builds a popup colour panel that offers theme colours loaded from theme.xml, a fixed ten-colour
 * standard palette, a "Use default color" item and a custom colour dialog. When the command is
 * "cmd_diagram_style_line", it also offers line style and line weight items. Choices travel
 * through the UI.Instance event bus as Events whose text names the command and whose data carries
 * the value. setCommand must be called after construction, because it binds CMD_COLOR_SELECTED.
 * That binding closes the panel and re-broadcasts the pick as "selected_" plus the stored command.
 */
package com.ixdezo.gui.modelling.diagram.styling;

import com.ixdezo.domain.config.PrintDiagramSettings;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.Overlay;
import com.ixdezo.gui.widgets.ribbon.RibbonCanvas;
import com.ixdezo.gui.widgets.ribbon.RibbonResource;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.persistence.ObjectStorage;
import com.thoughtworks.xstream.XStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.wb.swt.SWTResourceManager;

public class StylePanel extends Overlay {
	public static final String CMD_COLOR_SELECTED = "color_selected";
	public static final String CMD_LINESTYLE_SELECTED = "linestyle_selected";
	public static final String CMD_LINEWEIGHT_SELECTED = "lineweight_selected";
	/**
	 * Taken from the global print settings in postInitGUI.
	 */
	private PrintDiagramSettings settings;
	/**
	 * Loaded from theme.xml and left unchanged if loading fails; it must be set before initGUI
	 * builds the theme grid.
	 */
	private Theme theme;

	private Composite frmHeadingTheme;
	private Label lblThemeLabel;

	private ColorGrid colorGrid;

	private Composite frmHeadingStandard;
	private Label lblStandardLabel;

	private Theme standard;
	private Button pbNoFill;
	private ColorGrid colorGridStandard;

	/**
	 * Stored by setCommand and used as the suffix of the event text that onColorSelected
	 * re-broadcasts.
	 */
	private String command;

	public StylePanel(Composite parent, int style) {
		super(parent, SWT.NO_BACKGROUND);
		try {
			// Runs before initGUI so both palettes exist when their grids are built; if loadTheme
			// throws, the standard palette below is skipped and stays null.
			loadTheme();
			standard = new Theme();
			standard.setName("standard");
			standard.getColors().add(new ThemeColor("1", "#C00000"));
			standard.getColors().add(new ThemeColor("2", "#FF0000"));
			standard.getColors().add(new ThemeColor("3", "#FFC000"));
			standard.getColors().add(new ThemeColor("4", "#FFFF00"));
			standard.getColors().add(new ThemeColor("5", "#92D050"));
			standard.getColors().add(new ThemeColor("6", "#00B050"));
			standard.getColors().add(new ThemeColor("7", "#00B0F0"));
			standard.getColors().add(new ThemeColor("8", "#0070C0"));
			standard.getColors().add(new ThemeColor("9", "#002060"));
			standard.getColors().add(new ThemeColor("0", "#7030A0"));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Adds the widgets before postInitGUI registers the paint listener.
		initGUI();
		postInitGUI();
	}

	private void initGUI() {
		// A vertical layout with fill gives the headings, grids and items the same width, stacked
		// in the order they are created.
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.marginTop = 20;
		rowLayout.marginLeft = 4;
		rowLayout.marginRight = 0;
		rowLayout.fill = true;
		rowLayout.spacing = 1;
		this.setLayout(rowLayout);
		{
			frmHeadingTheme = new Composite(this, SWT.NONE);
			frmHeadingTheme.setBackground(SWTResourceManager.getColor(245, 245, 245));
			FillLayout fl_composite_1 = new FillLayout(SWT.HORIZONTAL);
			fl_composite_1.marginHeight = 2;
			frmHeadingTheme.setLayout(fl_composite_1);

			lblThemeLabel = new Label(frmHeadingTheme, SWT.CENTER | SWT.HORIZONTAL);
			lblThemeLabel.setText("Theme Colors");
			lblThemeLabel.setFont(RibbonResource.getBoldFont(getFont()));
		}
		// Available Colors /////////////////////////////////////////////
		colorGrid = new ColorGrid(this, theme);
		{
			frmHeadingStandard = new Composite(this, SWT.NONE);
			frmHeadingStandard.setBackground(SWTResourceManager.getColor(245, 245, 245));
			FillLayout fl_composite_2 = new FillLayout(SWT.HORIZONTAL);
			fl_composite_2.marginHeight = 2;
			frmHeadingStandard.setLayout(fl_composite_2);

			lblStandardLabel = new Label(frmHeadingStandard, SWT.CENTER | SWT.HORIZONTAL);
			lblStandardLabel.setText("Standard Colors");
			lblStandardLabel.setFont(RibbonResource.getBoldFont(getFont()));
		}
		colorGridStandard = new ColorGrid(this, standard);

		{
			PanelMenuItem noFill = new PanelMenuItem(this, SWT.NONE);
			noFill.setText("Use default color");
			noFill.setCommand("NoFill");
			// A null colour in the event data stands for the default colour.
			UI.Instance.bind("NoFill", evt -> fireColorChange(this, null));
		}
		{
			PanelMenuItem customFill = new PanelMenuItem(this, SWT.NONE);
			customFill.setImage(UI.Instance.getImage("img_style"));
			customFill.setText("Custom color");
			customFill.setCommand("CustomFill");
			UI.Instance.bind("CustomFill", evt -> onCustomColor());
		}
	}

	/**
	 * The empty body skips SWT's subclass check so Overlay can be extended.
	 */
	protected void checkSubclass() {
	}

	protected void onNoFill() {
		fireColorChange(this, null);
	}

	/**
	 * Wraps the colour in an Event named CMD_COLOR_SELECTED and dispatches it through the shared
	 * UI bus; listeners read the colour from data and the sender from widget.
	 */
	public static void fireColorChange(Widget source, Color color) {
		Event e = new Event();
		e.text = CMD_COLOR_SELECTED;
		e.data = color;
		e.widget = source;
		UI.Instance.trigger(e);
	}

	public static void fireChange(Widget source, String command, Object value) {
		Event e = new Event();
		e.text = command;
		e.data = value;
		e.widget = source;
		UI.Instance.trigger(e);
	}

	/**
	 * Registers the XStream annotations for Theme and ThemeColor on the shared XStream before
	 * returning, so a later load maps the XML onto those classes.
	 */
	public ObjectStorage getThemeStore(String path) throws Exception {
		ObjectStorage xml = new ObjectStorage(path);
		ObjectStorage.getXStream().processAnnotations(Theme.class);
		ObjectStorage.getXStream().processAnnotations(ThemeColor.class);
		return xml;
	}

	public void loadTheme() throws Exception {
		ObjectStorage xml = getThemeStore("theme.xml");
		ObjectStorage.getXStream().setMode(XStream.NO_REFERENCES);
		try {
			theme = (Theme) xml.load();
		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
		ObjectStorage.getXStream().setMode(XStream.ID_REFERENCES);
	}

	private void postInitGUI() {
		try {
			this.settings = Application.getInstance().getGlobalSettings().getPrintSettings();
			// Records the control that had focus when the panel opened, in the inherited
			// focusedControl field.
			this.focusedControl = RibbonCanvas.Instance.getDisplay().getFocusControl();
			this.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent evt) {
					draw(evt);
				}
			});

		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	/**
	 * Closes the panel first, then re-broadcasts the colour; for example, with command
	 * "cmd_diagram_style_line" the event text becomes "selected_cmd_diagram_style_line".
	 */
	private void onColorSelected(SelectionEvent evt) {
		closeOverlay();
		Event e = new Event();
		e.text = "selected_" + command;
		e.data = evt.data;
		e.widget = this;
		UI.Instance.trigger(e);
	}

	/**
	 * Uses the incoming event's own text; for example, CMD_LINESTYLE_SELECTED becomes
	 * "selected_linestyle_selected", carrying the chosen SWT line style as data.
	 */
	private void triggerSelection(SelectionEvent evt) {
		closeOverlay();
		Event e = new Event();
		e.text = "selected_" + evt.text;
		e.data = evt.data;
		e.widget = this;
		UI.Instance.trigger(e);
	}

	private void onCustomColor() {
		try {
			ColorDialog dlg = new ColorDialog(RibbonCanvas.Instance.getShell());
			// The dialog opens at mid grey; open() returns null on cancel, and in that case no
			// event is fired.
			dlg.setRGB(RibbonResource.getColor(127, 127, 127).getRGB());
			dlg.setText("Choose a Color");
			RGB rgb = dlg.open();
			if (rgb != null) {
				fireColorChange(this, RibbonResource.getColor(rgb));
			}
		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	public void show() {
		// Packs to the preferred size, then adds 5 pixels each way; for example, 120x200 becomes
		// 125x205.
		this.pack();
		Point targetSize = this.getSize();
		targetSize.x += 5;
		targetSize.y += 5;
		this.setSize(targetSize);

		this.setVisible(true);
	}

	/**
	 * cmd must be non-null; only "cmd_diagram_style_line" adds the line sections.
	 */
	public void setCommand(String cmd) {
		this.command = cmd;
		if (cmd.equals("cmd_diagram_style_line")) {
			new PanelMenuSeparator(this, SWT.NONE);

			LineStyleMenuItem lineStyle = new LineStyleMenuItem(this, SWT.NONE, SWT.LINE_SOLID);
			lineStyle.setText("Solid");
			lineStyle.setCommand(CMD_LINESTYLE_SELECTED);
			lineStyle.setValue(SWT.LINE_SOLID);

			LineStyleMenuItem lineStyle2 = new LineStyleMenuItem(this, SWT.NONE, SWT.LINE_DOT);
			lineStyle2.setText("Dotted");
			lineStyle2.setCommand(CMD_LINESTYLE_SELECTED);
			lineStyle2.setValue(SWT.LINE_DOT);

			LineStyleMenuItem lineStyle3 = new LineStyleMenuItem(this, SWT.NONE, SWT.LINE_DASH);
			lineStyle3.setText("Dashes");
			lineStyle3.setCommand(CMD_LINESTYLE_SELECTED);
			lineStyle3.setValue(SWT.LINE_DASH);

			UI.Instance.bind(CMD_LINESTYLE_SELECTED, evt -> triggerSelection(evt));

			new PanelMenuSeparator(this, SWT.NONE);
			// The weight items carry widths of 1, 2 and 4 as their values.
			LineWeightMenuItem lineWidth = new LineWeightMenuItem(this, SWT.NONE, 1);
			lineWidth.setText("Normal");
			lineWidth.setCommand(CMD_LINEWEIGHT_SELECTED);
			lineWidth.setValue(1);

			LineWeightMenuItem lineWidth2 = new LineWeightMenuItem(this, SWT.NONE, 2);
			lineWidth2.setText("Medium");
			lineWidth2.setCommand(CMD_LINEWEIGHT_SELECTED);
			lineWidth2.setValue(2);

			LineWeightMenuItem lineWidth3 = new LineWeightMenuItem(this, SWT.NONE, 4);
			lineWidth3.setText("Heavy");
			lineWidth3.setCommand(CMD_LINEWEIGHT_SELECTED);
			lineWidth3.setValue(4);

			UI.Instance.bind(CMD_LINEWEIGHT_SELECTED, evt -> triggerSelection(evt));
		}
		// Colour picks are relayed only after this binding exists, so the panel does not forward
		// colours until setCommand has run.
		UI.Instance.bind(CMD_COLOR_SELECTED, evt -> {
			onColorSelected(evt);
		});
	}
}
