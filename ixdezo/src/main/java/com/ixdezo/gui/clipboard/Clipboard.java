/*
 * Process-wide clipboard holding one cut or copied object, its ClipboardItemType and the
 * ClipboardHandler that currently serves the edit commands. The private constructor runs clear,
 * which sets the type to EMPTY and removes the "cmd_global_paste" UI context; cutOrCopy stores a
 * selection and adds that context back. setItem sets object and type together, and hasItemOfType
 * tests the stored object's runtime class.
 */
package com.ixdezo.gui.clipboard;

import com.ixdezo.domain.ModelObject;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.ArrayList;

public class Clipboard {

	public enum ClipboardItemType {
		EMPTY, DIAGRAM_OBJECT, DIAGRAM_OBJECTS, MODEL_ELEMENT, MODEL_ELEMENTS, DIAGRAM, FOLDER;
	}
	
	private static Clipboard instance; 
	private ClipboardHandler handler;
	private Object selectedForClipboard;
	private Object item;
	private ClipboardItemType itemType;
	
	private Clipboard() {
		clear();
	}
	
	/**
	 * Created on the first call, and that first call also removes the paste context through
	 * UI.Instance.
	 */
	public static Clipboard getInstance() {
		if (instance==null) {
			instance = new Clipboard();
		}
		return instance;
	}
	
	public ClipboardHandler getHandler() {
		return handler;
	}

	public void setHandler(ClipboardHandler handler) {
		this.handler = handler;
	}

	
	public void setItem(Object object, ClipboardItemType itemType) {
		this.item = object;
		this.itemType = itemType;
	}


	public Object getItem() {
		return item;
	}

	public ClipboardItemType getItemType() {
		return itemType;
	}

	/**
	 * Stores the selection and enables paste. itemType is not changed here. A one-element list
	 * reaches get(0); an empty one does not.
	 */
	public void cutOrCopy(Object selectedItem) {
		item = selectedItem;
		
		String pasteText = "";
		if (item instanceof ArrayList) {
			pasteText += "diagram object";
			if (((ArrayList) item).size()>1) {
				pasteText += "s";
			} else if (((ArrayList) item).size()==1) {
				Object obj = ((ArrayList) item).get(0); 
				if (obj instanceof ModelObject) {
					if (((ModelObject) obj).getName()!=null) {
						pasteText = ((ModelObject) obj).getName();
					}
				}
			}
		}
		pasteText += "\t" + "Ctrl+V";
		UI.Instance.addContext("cmd_global_paste");
	}
	
	private void clear() {
		item = null;
		itemType = ClipboardItemType.EMPTY;
		UI.Instance.removeContext("cmd_global_paste");
	}

	/**
	 * True if the stored object is an instance of any given class: an ArrayList item checked
	 * against List.class gives true, while a null item or an empty argument list gives false.
	 */
	public boolean hasItemOfType(Class... clazzes) {
		boolean res = false;
		
		if (item != null) {
			for (Class clazz : clazzes) {
				if (clazz.isAssignableFrom(item.getClass())) {
					res = true;
					break;
				}
			}
		}
			
		return res;
	}
}
