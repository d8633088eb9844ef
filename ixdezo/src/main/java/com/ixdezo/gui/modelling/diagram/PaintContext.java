package com.ixdezo.gui.modelling.diagram;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.GlobalSettings;

/**
 * Per-paint state passed in PaintEvent.data. Drawing code casts e.data to this type, so every
 * paint event reaching a draw method must carry one. The fields are mutable, so a change affects
 * every element drawn afterwards with the same instance.
 */
public final class PaintContext {

    private GlobalSettings settings;
    private Diagram diagram;
	private int translateOffsetX;
	private int translateOffsetY;
	private Dialect dialect;
	private Model model;
	private PrintInfo printInfo;
	private boolean isDrawingMiniMap;

	public PaintContext(Model model, Dialect dialect,  GlobalSettings settings, Diagram diagram, 
			PrintInfo printInfo, int translateOffsetX, int translateOffsetY, boolean isDrawingMiniMap) {
		this.model = model;
		this.dialect = dialect;
		this.settings = settings;
		this.diagram = diagram;
		this.printInfo = printInfo;
		this.translateOffsetX = translateOffsetX;
		this.translateOffsetY = translateOffsetY;
		this.isDrawingMiniMap = isDrawingMiniMap;
	}

    /**
     * @return the settings
     */
    public GlobalSettings getSettings() {
        return settings;
    }
	
	/**
	 * @return the diagram
	 */
	public final Diagram getDiagram() {
		return diagram;
	}
	/**
	 * @param diagram the diagram to set
	 */
	public final void setDiagram(Diagram diagram) {
		this.diagram = diagram;
	}
	/**
	 * @return the printInfo
	 */
	public PrintInfo getPrintInfo() {
		return printInfo;
	}
	/**
	 * @param printInfo the printInfo to set
	 */
	public void setPrintInfo(PrintInfo printInfo) {
		this.printInfo = printInfo;
	}
	/**
	 * @return the translateOffsetX
	 */
	public final int getTranslateOffsetX() {
		return translateOffsetX;
	}
	/**
	 * @param translateOffsetX the translateOffsetX to set
	 */
	public final void setTranslateOffsetX(int translateOffsetX) {
		this.translateOffsetX = translateOffsetX;
	}
	/**
	 * @return the translateOffsetY
	 */
	public final int getTranslateOffsetY() {
		return translateOffsetY;
	}
	/**
	 * @param translateOffsetY the translateOffsetY to set
	 */
	public final void setTranslateOffsetY(int translateOffsetY) {
		this.translateOffsetY = translateOffsetY;
	}

    /**
     * @return the model
     */
    public Model getModel() {
        return model;
    }

    /**
     * @param model the model to set
     */
    public void setModel(Model model) {
        this.model = model;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings(GlobalSettings settings) {
        this.settings = settings;
    }

    /**
     * @return the dialect
     */
    public Dialect getDialect() {
        return dialect;
    }
    /**
     * @param dialect the dialect to set
     */
    public void setDialect(Dialect dialect) {
        this.dialect = dialect;
    }

    /**
     * @return the isDrawingMiniMap
     */
    public boolean isDrawingMiniMap() {
        return isDrawingMiniMap;
    }

    /**
     * @param isDrawingMiniMap the isDrawingMiniMap to set
     */
    public void setDrawingMiniMap(boolean isDrawingMiniMap) {
        this.isDrawingMiniMap = isDrawingMiniMap;
    }
	
}
