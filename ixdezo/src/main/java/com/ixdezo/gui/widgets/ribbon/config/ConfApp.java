/*
 * Root definition of a ribbon application as XStream maps it from an app element: metadata, the
 * binding and image maps, the title bar, the tab bar, and lists of context and menu definitions.
 * The no-argument constructor leaves every part non-null and starts with an empty binding map.
 * Getters hand out the stored objects and lists themselves, so changes made through them change
 * this definition.
 */
package com.ixdezo.gui.widgets.ribbon.config;

import com.ixdezo.gui.widgets.ribbon.UI;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("app")
public class ConfApp {

	private ConfMeta  meta;
	private UI.BindingMap  bindings;
	private UI.ImageReferenceMap images;	
	private ConfTitleBar titlebar;
	private ConfTabBar tabbar;	
	private ArrayList<ConfContext> contexts;
	private ArrayList<ConfMenu> menus;

	/**
	 * Construct a base App definition with an empty set of Bindings.
	 */
	public ConfApp() {
		this(new UI.BindingMap());
}

	
	/**
	 * Creates a fresh image map, title bar, tab bar, metadata and lists, and keeps only the given
	 * binding map; contexts start with room for 20 entries.
	 */
	public ConfApp(UI.BindingMap bindings) {
		this.bindings = bindings;
		images = new UI.ImageReferenceMap();
		titlebar = new ConfTitleBar();
		tabbar = new ConfTabBar();
		meta = new ConfMeta();
		menus = new ArrayList<ConfMenu>();
		contexts = new ArrayList<ConfContext>(20);		
	}

	/**
	 * Merge the contents of the passed in ConfApp into this one.
	 * Not implemented; does nothing.
	 * @param plugin ConfApp
	 */
	public void merge(ConfApp plugin) {
	}

	public ArrayList<ConfContext> getContexts() {
		return contexts;
	}
	
	public ArrayList<ConfMenu> getMenus() {
		return menus;
	}

	public ConfMeta getMeta() {
		return meta;
	}

	public void setMeta(ConfMeta meta) {
		this.meta = meta;
	}
	
	public ConfTabBar getTabbar() {
		return tabbar;
	}

	public ConfTitleBar getTitlebar() {
		return titlebar;
	}
	
	public void setTitlebar(ConfTitleBar titlebar) {
		this.titlebar = titlebar;
	}
	
	public UI.BindingMap getBindings() {
		return bindings;
	}

	public void setBindings(UI.BindingMap bindings) {
		this.bindings = bindings;
	}
	
	public UI.ImageReferenceMap getImages() {
		return images;
	}

	public void setImages(UI.ImageReferenceMap images) {
		this.images = images;
	}



}
