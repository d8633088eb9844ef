package com.ixdezo.gui.modelling.diagram;

/**
 * Can be marked by the mouse rectangle, thereby indicating it can be used in group actions
 */
public interface IMarkable {

}
