package com.ixdezo.domain.config;

import com.ixdezo.gui.widgets.ribbon.RibbonCanvas;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.reporting.ReportSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Serializable user settings. Most getters return a built-in default while the field is null, so a
 * null stored value means the default applies.
 */
public class GlobalSettings implements Serializable {
	private ArrayList<SqlShortcut> sqlShortcuts = new ArrayList<>();
	/**
	 * Declared as HashMap but holds a LinkedHashMap, so entries keep insertion order.
	 */
	private HashMap<String, String> verifierIgnores = new LinkedHashMap<>();
	private Integer sqlMaxResultRows;
	private String lastProjectDirectory;
	private Image primaryKeyIcon;
	private Font diagramFont;
	private Color diagramColumnTextColor;
	private Color diagramEntityBgColor;
	private Color diagramEntitySelectedBgColor;
	private PrintDiagramSettings printSettings;
	private ReportSettings reportSettings;

	private Color diagramLineColor;
	private Color diagramBackground;
	private Color ribbonBackground;
	private String diffToolPath;
	private Rectangle appWindowPlacement;
	private Integer defaultRelationshipStyle;
	private Integer defaultRoutingStyle;
	private Integer diagramSnapSize;
	private Boolean diagramHideLabels;
	private Boolean diffHideUnmodifiedItems;
	private Boolean relLabelShowName;
	private Boolean relLabelShowColNames;
	private Boolean relLabelShowTargetEntityName;
	private Long lastVersionCheck;
	private Boolean autoupdateEnabled;
	private Boolean autoupdateBackgroundDownload;
	private Boolean developmentMode;

	public HashMap<String, String> getVerifierIgnores() {
		return verifierIgnores;
	}

	public ArrayList<SqlShortcut> getSqlShortcuts() {
		return sqlShortcuts;
	}

	/**
	 * Returns val unless it is null, in which case defaultValue is returned.
	 */
	private final <T> T getValue(T val, T defaultValue) {
		return val != null ? val : defaultValue;
	}

	/**
	 * @return the diagramSnapSize
	 */
	public Integer getDiagramSnapSize() {
		// The snap size defaults to 1 when unset.
		return diagramSnapSize != null ? diagramSnapSize : 1;
	}

	/**
	 * @param diagramSnapSize the diagramSnapSize to set
	 */
	public void setDiagramSnapSize(Integer diagramSnapSize) {
		this.diagramSnapSize = diagramSnapSize;
	}

	/**
	 * @return the diffToolPath
	 */
	public String getDiffToolPath() {
		return diffToolPath;
	}

	/**
	 * @param diffToolPath the diffToolPath to set
	 */
	public void setDiffToolPath(String diffToolPath) {
		this.diffToolPath = diffToolPath;
	}
	
	/**
	 * @return the appWindowPlacement
	 */
	public Rectangle getAppWindowPlacement() {
		return appWindowPlacement;
	}

	/**
	 * @param appWindowPlacement the appWindowPlacement to set
	 */
	public void setAppWindowPlacement(Rectangle appWindowPlacement) {
		this.appWindowPlacement = appWindowPlacement;
	}
	
	/**
	 * Combines the location and size into x, y, width and height, e.g. (10,20) and (800,600) give
	 * Rectangle(10,20,800,600).
	 */
	public void setAppWindowPlacement(Point location, Point size) {
		this.appWindowPlacement = new Rectangle(location.x, location.y, size.x, size.y);
	}

	/**
	 * @return the defaultRelationshipStyle
	 */
	public Integer getDefaultRelationshipStyle() {
		// Defaults to 1. The ternary evaluates the default only when the field is null.
		return getValue(defaultRelationshipStyle, 
				defaultRelationshipStyle == null ? 1 : null);
	}

	/**
	 * @param defaultRelationshipStyle the defaultRelationshipStyle to set
	 */
	public void setDefaultRelationshipStyle(Integer defaultRelationshipStyle) {
		this.defaultRelationshipStyle = defaultRelationshipStyle;
	}

	/**
	 * @return the defaultRoutingStyle
	 */
	public Integer getDefaultRoutingStyle() {
		// Defaults to 3 when unset.
		return getValue(defaultRoutingStyle, 
				defaultRoutingStyle == null ? 3 : null);
	}

	/**
	 * @param defaultRoutingStyle the defaultRoutingStyle to set
	 */
	public void setDefaulRoutingStyle(Integer defaultRoutingStyle) {
		this.defaultRoutingStyle = defaultRoutingStyle;
	}

	/**
	 * @return the relLabelShowName
	 */
	public Boolean getRelLabelShowName() {
		return getValue(relLabelShowName, 
				relLabelShowName == null ? false : null);
	}

	/**
	 * @param relLabelShowName the relLabelShowName to set
	 */
	public void setRelLabelShowName(Boolean relLabelShowName) {
		this.relLabelShowName = relLabelShowName;
	}

	/**
	 * @return the relLabelShowColNames
	 */
	public Boolean getRelLabelShowColNames() {
		return getValue(relLabelShowColNames, 
				relLabelShowColNames == null ? true : null);
	}

	/**
	 * @param relLabelShowColNames the relLabelShowColNames to set
	 */
	public void setRelLabelShowColNames(Boolean relLabelShowColNames) {
		this.relLabelShowColNames = relLabelShowColNames;
	}

	/**
	 * @return the relLabelShowTargetEntityName
	 */
	public Boolean getRelLabelShowTargetEntityName() {
		return getValue(relLabelShowTargetEntityName, 
				relLabelShowTargetEntityName == null ? false : null);
	}

	/**
	 * @param relLabelShowTargetEntityName the relLabelShowTargetEntityName to set
	 */
	public void setRelLabelShowTargetEntityName(Boolean relLabelShowTargetEntityName) {
		this.relLabelShowTargetEntityName = relLabelShowTargetEntityName;
	}

	/**
	 * @return the primaryKeyIcon
	 */
	public Image getPrimaryKeyIcon() {
		// The ternary performs the image lookup only when no icon is set. The default is fetched
		// on each call and never stored.
		return getValue(primaryKeyIcon, 
				primaryKeyIcon == null ? UI.Instance.getImage("img_diagram_pkey") : null);
	}

	/**
	 * @param primaryKeyIcon the primaryKeyIcon to set
	 */
	public void setPrimaryKeyIcon(Image primaryKeyIcon) {
		this.primaryKeyIcon = primaryKeyIcon;
	}

	/**
	 * @return the diagramLineColor
	 */
	public Color getDiagramLineColor() {
		return getValue(diagramLineColor, 
				diagramLineColor == null ? SWTResourceManager.getColor(SWT.COLOR_BLACK) : null);
	}

	/**
	 * @param diagramLineColor the diagramLineColor to set
	 */
	public void setDiagramLineColor(Color diagramLineColor) {
		this.diagramLineColor = diagramLineColor;
	}

	/**
	 * @return the diagramEntityBgColor
	 */
	public Color getEntityBgColor() {
		return getValue(diagramEntityBgColor, 
				diagramEntityBgColor == null ? SWTResourceManager.getColor(SWT.COLOR_WHITE) : null);
	}

	/**
	 * @param diagramEntityBgColor the diagramEntityBgColor to set
	 */
	public void setDiagramEntityBgColor(Color diagramEntityBgColor) {
		this.diagramEntityBgColor = diagramEntityBgColor;
	}

	/**
	 * @return the diagramEntitySelectedBgColor
	 */
	public Color getEntitySelectedBgColor() {
		// The default is the near-white RGB(252,252,252).
		return getValue(diagramEntitySelectedBgColor, 
				diagramEntitySelectedBgColor == null ? SWTResourceManager.getColor(252, 252, 252) : null);
	}

	/**
	 * @param diagramEntitySelectedBgColor the diagramEntitySelectedBgColor to set
	 */
	public void setDiagramEntitySelectedBgColor(Color diagramEntitySelectedBgColor) {
		this.diagramEntitySelectedBgColor = diagramEntitySelectedBgColor;
	}

	/**
	 * @return the diagramBackground
	 */
	public Color getDiagramBackground() {
		return getValue(diagramBackground, 
				diagramBackground == null ? SWTResourceManager.getColor(SWT.COLOR_WHITE) : null);
	}

	/**
	 * @param diagramBackground the diagramBackground to set
	 */
	public void setDiagramBackground(Color diagramBackground) {
		this.diagramBackground = diagramBackground;
	}

	/**
	 * @return the ribbonBackground
	 */
	public Color getRibbonBackground() {
		return getValue(ribbonBackground, 
				ribbonBackground == null ? RibbonCanvas.bgRibbon : null);
	}

	/**
	 * @param ribbonBackground the ribbonBackground to set
	 */
	public void setRibbonBackground(Color ribbonBackground) {
		this.ribbonBackground = ribbonBackground;
	}

	/**
	 * @return the diagramFont
	 */
	public Font getDiagramFont() {
		// Display.getCurrent() is null off the SWT UI thread, so with no font set this getter must
		// be called on the UI thread.
		return getValue(diagramFont, 
				diagramFont == null ? Display.getCurrent().getSystemFont() : null);
	}

	/**
	 * @param diagramFont the diagramFont to set
	 */
	public void setDiagramFont(Font diagramFont) {
		this.diagramFont = diagramFont;
	}

	/**
	 * @return the diagramColumnTextColor
	 */
	public Color getDiagramColumnTextColor() {
		// The default is the dark grey RGB(32,32,32).
		return getValue(diagramColumnTextColor, 
				diagramColumnTextColor == null ? SWTResourceManager.getColor(32, 32, 32) : null);
	}

	/**
	 * @param diagramColumnTextColor the diagramColumnTextColor to set
	 */
	public void setDiagramColumnTextColor(Color diagramColumnTextColor) {
		this.diagramColumnTextColor = diagramColumnTextColor;
	}

	public String getLastProjectDirectory() {
		return lastProjectDirectory;
	}

	public void setLastProjectDirectory(String lastProjectDirectory) {
		this.lastProjectDirectory = lastProjectDirectory;
	}

	/**
	 * @return the diagramHideLabels
	 */
	public Boolean getDiagramHideLabels() {
		// Returns FALSE without storing it, unlike getDiffHideUnmodifiedItems.
		Boolean res = this.diagramHideLabels;
		if (res == null) {
			res = Boolean.FALSE;
		}
		return res;
	}

	/**
	 * @param diagramHideLabels the diagramHideLabels to set
	 */
	public void setDiagramHideLabels(Boolean diagramHideLabels) {
		this.diagramHideLabels = diagramHideLabels;
	}

	/**
	 * @return the diffHideUnmodifiedItems
	 */
	public Boolean getDiffHideUnmodifiedItems() {
		// Stores the default of true on first read, so later serialization writes it explicitly.
		if (diffHideUnmodifiedItems == null) {
			diffHideUnmodifiedItems = true;
		}
		return diffHideUnmodifiedItems;
	}

	/**
	 * @param diffHideUnmodifiedItems the diffHideUnmodifiedItems to set
	 */
	public void setDiffHideUnmodifiedItems(Boolean diffHideUnmodifiedItems) {
		this.diffHideUnmodifiedItems = diffHideUnmodifiedItems;
	}

	/**
	 * @return the sqlMaxResultRows
	 */
	public Integer getSqlMaxResultRows() {
		// At most 1500 rows by default.
		return getValue(sqlMaxResultRows, 
				sqlMaxResultRows == null ? 1500 : null);
	}

	/**
	 * @param sqlMaxResultRows the sqlMaxResultRows to set
	 */
	public void setSqlMaxResultRows(Integer sqlMaxResultRows) {
		this.sqlMaxResultRows = sqlMaxResultRows;
	}

	/**
	 * @return the printSettings
	 */
	public PrintDiagramSettings getPrintSettings() {
		// The object is created lazily and kept, so changes to the returned instance persist in
		// these settings.
		if (printSettings == null) {
			printSettings = new PrintDiagramSettings();
		}
		return printSettings;
	}

	/**
	 * @param printSettings the printSettings to set
	 */
	public void setPrintSettings(PrintDiagramSettings printSettings) {
		this.printSettings = printSettings;
	}

	/**
	 * @return the reportSettings
	 */
	public ReportSettings getReportSettings() {
		if (reportSettings == null) {
			reportSettings = new ReportSettings();
		}
		return reportSettings;
	}

	/**
	 * @param reportSettings the reportSettings to set
	 */
	public void setReportSettings(ReportSettings reportSettings) {
		this.reportSettings = reportSettings;
	}
	
	/**
	 * @return the lastVersionCheck
	 */
	public Long getLastVersionCheck() {
		return lastVersionCheck;
	}

	/**
	 * @param lastVersionCheck the lastVersionCheck to set
	 */
	public void setLastVersionCheck(Long lastVersionCheck) {
		this.lastVersionCheck = lastVersionCheck;
	}

	/**
	 * @return the autoupdateEnabled
	 */
	public Boolean getAutoupdateEnabled() {
		// Auto-update is off by default, while background download below defaults to on.
		return getValue(autoupdateEnabled, 
				autoupdateEnabled == null ? false : null);
	}

	/**
	 * @param autoupdateEnabled the autoupdateEnabled to set
	 */
	public void setAutoupdateEnabled(Boolean autoupdateEnabled) {
		this.autoupdateEnabled = autoupdateEnabled;
	}

	/**
	 * @return the autoupdateBackgroundDownload
	 */
	public Boolean getAutoupdateBackgroundDownload() {
		return getValue(autoupdateBackgroundDownload, 
				autoupdateBackgroundDownload == null ? true : null);
	}

	/**
	 * @param autoupdateBackgroundDownload the autoupdateBackgroundDownload to set
	 */
	public void setAutoupdateBackgroundDownload(Boolean autoupdateBackgroundDownload) {
		this.autoupdateBackgroundDownload = autoupdateBackgroundDownload;
	}

	/**
	 * @return the developmentMode
	 */
	public Boolean getDevelopmentMode() {
		return getValue(developmentMode, 
				developmentMode == null ? false : null);
	}

	/**
	 * @param developmentMode the developmentMode to set
	 */
	public void setDevelopmentMode(Boolean developmentMode) {
		this.developmentMode = developmentMode;
	}
}
