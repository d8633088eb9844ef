package com.ixdezo.gui.modelling.diagram;

/**
 * Can be moved around by the mouse.
 * 
 **/
public interface IMoveable {
	
}
