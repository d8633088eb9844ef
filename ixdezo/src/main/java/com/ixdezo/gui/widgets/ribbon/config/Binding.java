/*
 * Holds one binding that XStream reads from XML: a key with its command, context, display texts,
 * image names and three optional flags, each stored as an attribute of a binding element. The
 * setters for the string fields return this, so calls can be chained, while the three flag setters
 * return nothing. The flag getters turn an absent attribute into false, and getContext resolves
 * the shorthand "." to the command. A transient map carries runtime data alongside the parsed
 * values.
 */
package com.ixdezo.gui.widgets.ribbon.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.HashMap;

@XStreamAlias(value="binding")
public class Binding {
	
	@XStreamAsAttribute private String key;
	@XStreamAsAttribute private String command;
	@XStreamAsAttribute private String context;
	@XStreamAsAttribute private String title;
	@XStreamAsAttribute private String description;
	@XStreamAsAttribute private String image;
	@XStreamAsAttribute private String selectedimage;
	@XStreamAsAttribute private String tooltip;
	/**
	 * Boolean objects rather than primitives, so an attribute left out of the XML stays null and
	 * can be told apart from an explicit false.
	 */
	@XStreamAsAttribute private Boolean hidefromlist;
	@XStreamAsAttribute private Boolean contextualhide;
	@XStreamAsAttribute private Boolean toggle;
	
	/**
	 * Transient, so XStream neither writes nor reads it; it only holds values attached at runtime
	 * through getDataBag.
	 */
	private transient HashMap<String, Object> data = new HashMap<String, Object>();


	public Binding() {		
	}

	public Binding(String key, String command, String context) {
		this.key = key;
		this.command = command;
		this.context = context;
	}

	public String getKey() {
		return key;
	}

	public Binding setKey(String key) {
		this.key = key;
		return this;
	}

	public String getCommand() {
		return command;
	}

	public Binding setCommand(String command) {
		this.command = command;
		return this;
	}

	/**
	 * Retrieves the String id of the Context of this Binding. A context of "." stands for the Command.
	 * @return String id of the Context, the Command if the context is ".".
	 */
	public String getContext() {
		String res = context;
		// Example: context "." with command "file.open" returns "file.open"; a null context stays
		// null, and any other value is returned unchanged.
		if (res != null && res.equals(".")) res = getCommand();
		return res;
	}

	public Binding setContext(String context) {
		this.context = context;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public Binding setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public Binding setTitle(String title) {
		this.title = title;
		return this;
	}


	public String getImage() {
		return image;
	}

	public Binding setImage(String image) {
		this.image = image;
		return this;
	}

	public String getSelectedImage() {
		return selectedimage;
	}

	public Binding setSelectedImage(String selectedImage) {
		this.selectedimage = selectedImage;
		return this;
	}

	public String getTooltip() {
		return tooltip;
	}

	public Binding setTooltip(String tooltip) {
		this.tooltip = tooltip;
		return this;
	}

	public Boolean getHidefromlist() {
		// Null means the attribute was absent, which counts as false; callers never see the raw
		// null.
		return ((hidefromlist != null) ? hidefromlist : Boolean.FALSE);
	}

	public void setHidefromlist(Boolean hidefromlist) {
		this.hidefromlist = hidefromlist;
	}

	public Boolean getContextualhide() {
		return (contextualhide != null) ? contextualhide : Boolean.FALSE;
	}

	public void setContextualhide(Boolean contextualhide) {
		this.contextualhide = contextualhide;
	}

	public Boolean getToggle() {
		return (toggle != null) ? toggle : Boolean.FALSE;
	}

	public void setToggle(Boolean toggle) {
		this.toggle = toggle;
	}

	/**
	 * Returns the live map, so every caller adds to and reads from the same instance.
	 */
	public HashMap<String, Object> getDataBag() {
		return data;
	}	

}
