/*
 * Abstract holder that rebuilds a T through restoreObject.
 */
package com.ixdezo.gui.command;

public abstract class Memento<T> {
	public Memento(T obj) {
	}
	
	public abstract T restoreObject(); 
}
