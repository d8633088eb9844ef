/*
 * Represents one tab: its heading data, meaning text, image and close-button flag, plus the
 * control shown in the folder's content area while the tab is selected. The constructor registers
 * the item with its TabFolderEx, which also gives it a renderer. dispose asks the folder's close
 * listeners and removes the item only if none refuses.
 */
package com.ixdezo.gui.widgets.ribbon.tabs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;

public class TabItemEx extends Item {

	TabFolderEx parent;
	private boolean showClose;
	private boolean overflows;
	Control tabContent;
	private TabItemRenderer renderer;
	Control control;
	private Font font;
	private String tooltip;

	public TabItemEx(TabFolderEx parent, int style) {
		// Appends the tab after the existing ones.
		this(parent, style, parent.getItemCount());
	}

	public TabItemEx(TabFolderEx parent, int style, int index) {
		super(parent, style);
		// SWT.CLOSE in the style turns the close button on, and setShowClose can change it later.
		this.showClose = (style & SWT.CLOSE) != 0;
		parent.createItem(this, index);
	}

	public void dispose() {
		// A second dispose does nothing.
		if(!isDisposed()){
			TabFolderExEvent e = new TabFolderExEvent(this);
			e.widget = this;
			e.time = (int)System.currentTimeMillis();

			e.item = this;
			e.doit = true;
			// Every listener is notified while doit stays true. A listener that clears it stops
			// the loop, and the tab stays.
			for(int j=0; j<parent.folderListeners.length; j++) {
				TabFolderExListener listener = parent.folderListeners[j];
				listener.close(e);

				if(e.doit == false){
					break;
				}
			}
			// The item leaves the folder, and is disposed, only if the final doit is true.
			if(e.doit == true) {
				parent.destroyItem(this);
				super.dispose();
			}
		}
	}

	public void setText(String text) {
		super.setText(text);
		// Repaints the tab bar because the heading width depends on the text.
		getParent().getRenderer().redraw();
	}
	
	public void setRenderer(TabItemRenderer renderer) {
        this.renderer = renderer;
    }

    public TabItemRenderer getRenderer() {
        return renderer;
    }

    public TabFolderEx getParent() {
        return parent;
    }
    
    public boolean isOverflows() {
    		return overflows;
	}
    
    public void setOverflows( boolean overflows ) {
        this.overflows = overflows;
    }

    public boolean isShowClose() {
        return showClose;
    }
    
    public void setShowClose( boolean showClose ) {
        this.showClose = showClose;
    }
    
    
	/**
	 * Moves the control into the folder's content composite, where the StackLayout shows it once
	 * this tab is selected. control must not be null.
	 */
	public void setControl(Control control) {
		control.setParent(parent.getContainer());
		this.tabContent = control;
        this.control = control;
		getParent().layout();
	}
	
	public Control getControl() {
        return control;
    }

    public void setFont (Font font) {
        checkWidget();
        if (font != null && font.isDisposed()) SWT.error (SWT.ERROR_INVALID_ARGUMENT);
        this.font = font;
    }
    
    public void setImage (Image image) {
        checkWidget ();
        if (image != null && image.isDisposed ()) {
			SWT.error (SWT.ERROR_INVALID_ARGUMENT);
		}
        super.setImage (image);
    }
    
    public void setToolTipText (String string) {
        tooltip = string;
    }

}
