package com.ixdezo.gui.widgets.ribbon.panel;

import com.ixdezo.gui.widgets.ribbon.RibbonResource;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.gui.widgets.ribbon.config.Binding;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Represents a button element in a panel
 */
public class PanelButton extends Label {

	/**
	 * Checked state changes only the icon; a click flips it only when the command's binding is a
	 * toggle.
	 */
	private boolean checked;
	private String baseImage;
	private String command;
	private Binding binding;
	private Label subtitle;
	
	private MouseTrackAdapter tracker = new MouseTrackAdapter() {
			
			@Override
			public void mouseHover(MouseEvent evt) {			
			}
			
			@Override
			public void mouseEnter(MouseEvent evt) {
				// Hovering the button or its subtitle bolds the subtitle, and leaving restores the
				// button's font.
				if (subtitle != null)
					subtitle.setFont(RibbonResource.getBoldFont(getFont()));					
			}
			
			@Override
			public void mouseExit(MouseEvent evt) {
				if (subtitle != null)
					subtitle.setFont(getFont());
			}
		};

		
	private MouseAdapter mouseAdapter = new MouseAdapter() {		
		@Override
		public void mouseDown(MouseEvent evt) {
		}
		
		@Override
		public void mouseUp(MouseEvent evt) {
			// Clicks act on mouse release and are ignored while the button is disabled.
			if (isEnabled())
				onClick(evt);
		}
	};
	

	/**
	 * Creates new instance of PanelButton
	 * 
	 * @param parent Parent composite to host this element
	 * @param flags Control flags
	 */
	
	public PanelButton(Composite parent, int flags) {
		super(parent, flags);
		addMouseTrackListener(tracker);
		addMouseListener(mouseAdapter);
	}


	/**
	 * Get subtitle element, if any
	 * 
	 * @return Subtitle element
	 */
	
	public Label getSubtitle() {
		return subtitle;
	}

	/**
	 * Set subtitle element, if any
	 * 
	 * @param subtitle Subtitle element
	 */
	
	public void setSubtitle(Label subtitle) {
		this.subtitle = subtitle;
		
		if (subtitle != null) {
			// The subtitle shares both listeners, so clicking it fires the command and hovering it
			// bolds it.
			subtitle.addMouseTrackListener(tracker);
			subtitle.addMouseListener(mouseAdapter);
		}
	}

	protected void checkSubclass() {
		// SWT widget subclass check - does nothing
	}
	
	
	/**
	 * Set button icon
	 * 
	 * @param image Icon name
	 */
	
	public void setImage(String image) {
		super.setImage(UI.Instance.getImage(image));
		baseImage = image;
	}
	
	@Override
	public void setImage(Image image) {
		// Icons must go through the string overload so that baseImage stays set for the overlay
		// and grayscale variants.
		throw new IllegalArgumentException("Use setImage(String) instead");
	}


	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Re-render so a disabled button shows the grayscaled icon, keeping any checked overlay.
		setImage();
	}
		
	public void setImage() {
		if (isEnabled())
			super.setImage(UI.Instance.getImageWithOverlay(baseImage, checked ? "img_checked" : null));
		else
			super.setImage(UI.Instance.getImageGrayscaled(baseImage, checked ? "img_checked" : null));
	}
	
		
	protected void onClick(MouseEvent evt) {
		// Toggle state flips before the image update and before the command fires, so isChecked
		// already returns the new state.
		if (binding != null && binding.getToggle()) {
			checked = !checked;						
		}
		
		updateImage(false);
		
		if (command != null)
			UI.Instance.trigger(command);
	}


	/**
	 * Update toggle image icon according to the checked state
	 * 
	 * @param hasMouse Unused
	 */
	
	public void updateImage(boolean hasMouse) {
				
		// Only toggle bindings change the icon here. A selected image named with img_overlay_ is
		// layered over the base icon, any other is shown alone, and none falls back to the checked
		// overlay.
		if (binding != null && binding.getToggle()) {
			if (!isEnabled())
				setImage();
			else if (checked) {
				if (binding.getSelectedImage() != null && binding.getSelectedImage().startsWith("img_overlay_"))
					super.setImage(UI.Instance.getImageWithOverlay(baseImage, checked ? binding.getSelectedImage() : null));
				else if (binding.getSelectedImage() != null)
					super.setImage(UI.Instance.getImage(binding.getSelectedImage()));
				else
					super.setImage(UI.Instance.getImageWithOverlay(baseImage, checked ? "img_checked" : null));
			}
			else
				super.setImage(UI.Instance.getImage(binding.getImage()));		
		}			
	}
	
	/**
	 * Get command linked to this button
	 * 
	 * @return Command code
	 */
	
	public String getCommand() {
		return command;
	}
	
	/**
	 * Sets command linked to this button
	 * 
	 * @param command Command code
	 */
	
	public void setCommand(String command) {
		this.command = command;
		// The binding may be null, and the button then never toggles or swaps its icon.
		binding = UI.Instance.getBindingFromCommand(command);
		updateImage(false);
	}
	
	/**
	 * Get checked state for toggle-enabled buttons 
	 * 
	 * @return True for checked state, false otherwise
	 */
	
	public boolean isChecked() {
		return checked;
	}
	
	/**
	 * Set checked state for toggle-enabled buttons
	 * 
	 * @param checked Checked state
	 */
	
	public void setChecked(boolean checked) {
		this.checked = checked;	
		updateImage(false);
	}	
}
