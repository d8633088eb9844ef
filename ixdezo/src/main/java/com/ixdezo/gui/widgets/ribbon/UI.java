/*
 * Holds the ribbon's shared runtime state as a single instance: the configuration loaded from XML,
 * the key bindings and their strokes, the command-to-listener map, the set of active context
 * names, and caches of composed images, elements and menus. Loading a configuration rebuilds the
 * strokes from its bindings, and the shell overload installs a display-wide key filter that
 * matches each complete keystroke against those strokes and, when the binding's context holds,
 * triggers its command through the command map. Adding or removing a context notifies listeners,
 * re-enables or disables every registered contextual element, then redraws the canvas;
 * suppressContextChanges pauses all of this. Images resolve by path or by configured key and can
 * be combined with overlays, drop shadows or grayscale, each result cached under its input keys.
 */
package com.ixdezo.gui.widgets.ribbon;

import com.ixdezo.gui.widgets.ribbon.commands.CommandListener;
import com.ixdezo.gui.widgets.ribbon.commands.ContextAddedListener;
import com.ixdezo.gui.widgets.ribbon.commands.ContextRemovedListener;
import com.ixdezo.gui.widgets.ribbon.commands.ContextUpdateNeededListener;
import com.ixdezo.gui.widgets.ribbon.commands.Stroke;
import com.ixdezo.gui.widgets.ribbon.config.Binding;
import com.ixdezo.gui.widgets.ribbon.config.ConfApp;
import com.ixdezo.gui.widgets.ribbon.config.ConfButton;
import com.ixdezo.gui.widgets.ribbon.config.ConfContext;
import com.ixdezo.gui.widgets.ribbon.config.ConfDivider;
import com.ixdezo.gui.widgets.ribbon.config.ConfElement;
import com.ixdezo.gui.widgets.ribbon.config.ConfImage;
import com.ixdezo.gui.widgets.ribbon.config.ConfLabel;
import com.ixdezo.gui.widgets.ribbon.config.ConfLayout;
import com.ixdezo.gui.widgets.ribbon.config.ConfSection;
import com.ixdezo.gui.widgets.ribbon.config.ConfTab;
import com.ixdezo.gui.widgets.ribbon.config.ConfTabBar;
import com.ixdezo.gui.widgets.ribbon.config.ConfTitleBar;
import com.ixdezo.persistence.ObjectStorage;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

public class UI {
	
	/**
	 * Named subclasses give XStream an exact type to match, so FlatMapConverter and the "bindings"
	 * and "images" aliases in getConfigStore apply only to these maps; LinkedHashMap keeps
	 * insertion order, which is the order load builds strokes in.
	 */
	public static class BindingMap extends LinkedHashMap<String, Binding>{};
	public static class ImageReferenceMap extends LinkedHashMap<String, ConfImage>{};	

	/**
	 * The constructor is private, so this is the one shared instance; methods that read Instance
	 * instead of this reach the same object.
	 */
	public static UI Instance = new UI();
	private BindingMap bindings = new BindingMap();
	/**
	 * The initial config shares the bindings map, so bindings added before any load land in it;
	 * load replaces both config and bindings.
	 */
	private ConfApp config = new ConfApp(bindings);
	/**
	 * Command name to listener; trigger acts only on values that are a SelectionListener or a
	 * CommandListener, and other stored types are ignored.
	 */
	private Map<String, Object> commandMap = new ConcurrentHashMap<String, Object>();
	/**
	 * Filled by cache, emptied by clearCache and searched by getByKey and getByCommand; static, so
	 * it is shared regardless of instance.
	 */
	private static Map<String, RibbonElement> keyElementMap = new ConcurrentHashMap<String, RibbonElement>();
	private static Map<String, Menu> menuMap = new ConcurrentHashMap<String, Menu>();
	/**
	 * One Stroke per binding key; the key filter searches this list with indexOf.
	 */
	private ArrayList<Stroke> strokes = new ArrayList<Stroke>();
	/**
	 * Names are stored trimmed, so lookups trim their argument as well.
	 */
	private Set<String> contexts = new HashSet<String>();
	private Listener keyDownListener;
	private List<ContextAddedListener> contextAddedListeners = new ArrayList<ContextAddedListener>();
	private List<ContextRemovedListener> contextRemovedListeners = new ArrayList<ContextRemovedListener>();
	private List<ContextUpdateNeededListener> contextNeededListeners = new ArrayList<ContextUpdateNeededListener>();
	private ArrayList<RibbonElement> contextualElements = new ArrayList<RibbonElement>();
	private boolean hasParseError;
	private boolean editMode;
	/**
	 * While true, every add, remove, clear and contextChanged call returns at once, so changes
	 * made in that window are dropped rather than queued.
	 */
	private boolean contextSuppressed;
	
	private UI(){}
	
	public ConfApp getConfig() {
		return config;
	}

	public List<ContextAddedListener> getContextAddedListeners() {
		return contextAddedListeners;
	}

	public List<ContextRemovedListener> getContextRemovedListeners() {
		return contextRemovedListeners;
	}
	
	public List<ContextUpdateNeededListener> getContextNeededListeners() {
		return contextNeededListeners;
	}
	
	/**
	 * Only asks each listener to recompute; the context set itself is changed by whatever the
	 * listeners call back.
	 */
	public void contextUpdateNeeded() {
		for(ContextUpdateNeededListener listener : contextNeededListeners) {
			listener.updateContext();
		}
	}
	
	/**
	 * Comma or semicolon separates entries that must all hold, and an entry containing "|" holds
	 * if any alternative is active. Example: "edit,sel|multi" with contexts {edit, multi} is true,
	 * while {sel} alone is false because edit is missing. A null binding or a null context counts
	 * as in context.
	 */
	public boolean inContext(Binding binding) {				
		boolean res = true;
		if(binding != null && binding.getContext() != null) {	
			for(String context : binding.getContext().split(",|;")) {
				if(context.contains("|")) {
					String[] anyOf = context.split("\\|");
					if (!Arrays.stream(anyOf).anyMatch(val -> inContext(val))) {						
						res = false;
						break;
					}
				} else {
					// Trim is needed because splitting "a, b" leaves " b" with a leading space.
					if(contexts.contains(context.trim()) == false) {
						res = false;
						break;
					}
				}
			}
		}
		return res;
	}
		
	public boolean inContext(String context) {						
		return contexts.contains(context.trim());			
	}
	
	public void addContexts(String ... contexts) {
		for(String ctx : contexts) {
			addContext(ctx);
		}
	}
	
	public void addContext(String context) {
		addContext(context, true);
	}
	
	public void addContext(String context, boolean redraw) {
		if(contextSuppressed) {
			return;
		}
		
		// Set.add returns false for a name already present, so a repeated add fires no listeners
		// and no redraw; listeners receive the untrimmed string.
		boolean wasAdded = this.contexts.add(context.trim());
		
		if(wasAdded) {
			for(ContextAddedListener addListener : contextAddedListeners) {
				addListener.contextAdded(context);
			}
		
			contextChanged(redraw);
		}
	}
	
	public void removeContexts(String ... contexts) {
		for(String ctx : contexts) {
			removeContext(ctx);
		}
	}
	
	public void removeContext(String context) {
		removeContext(context, true);
	}	
	
	public void removeContext(String context, boolean redraw) {
		if(contextSuppressed) {
			return;
		}
		
		// Removing an absent name returns false, so nothing is notified or redrawn.
		boolean existed = this.contexts.remove(context.trim());
		
		if(existed) {
			for(ContextRemovedListener removedListener : contextRemovedListeners) {
				removedListener.contextRemoved(context);
			}
			
			contextChanged(redraw);
		}
	}
	
	public void contextChanged() {
		contextChanged(true);
	}
	
	/**
	 * Recomputes the enabled state of every registered contextual element from its binding;
	 * elements without a binding are left alone, and in edit mode none are changed. Passing false
	 * lets callers doing several changes redraw once at the end.
	 */
	public void contextChanged(boolean redraw) {
		if(contextSuppressed) {
			return;
		}	
		
		for(RibbonElement item : contextualElements) {
			Binding binding = item.getBinding();
			if (binding != null && isEditMode() == false) {
				item.setEnabled(inContext(binding) ? true : false);
			}
		}
		
		if(redraw) {
			RibbonCanvas.Instance.redraw();
		}
		
	}
		
	/**
	 * Clears the set without calling the removed listeners, unlike removeContext, then refreshes
	 * elements and redraws.
	 */
	public void removeAllContexts() {
		if(contextSuppressed) {
			return;
		}	
		
		this.contexts.clear();
		
		contextChanged();
	}
	
	/**
	 * Each matching context goes through removeContext, so each one fires its listeners and its
	 * own redraw; the group compare ignores case.
	 */
	public void removeContextsInGroup(String group) {
		if(contextSuppressed) {
			return;
		}	
		
		for(ConfContext ctx : getConfig().getContexts()) {
			if(ctx.getGroup() != null && ctx.getGroup().equalsIgnoreCase(group)) {
				removeContext(ctx.getName());
			}
		}
	}
	

	/**
	 * A value starting with "/" or "\" is a resource path; anything else is looked up as a key in
	 * the config's image map. A null argument or an unknown key yields null.
	 */
	public Image getImage(String pathOrKey) {
		Image res = null;
		if(pathOrKey != null) {
			if (pathOrKey.startsWith("/") == true || pathOrKey.startsWith("\\") == true) {
				res = RibbonResource.getImage(Button.class, pathOrKey);
			} else {
				ConfImage ref = Instance.getConfig().getImages().get(pathOrKey);
				if(ref != null) {
					res = RibbonResource.getImage(Button.class, ref.getPath());
				}
			}
		}
		return res;
	}
	
	public String getImagePath(String imageKey) {
		String path = null;
		ConfImage ref = Instance.getConfig().getImages().get(imageKey);
		if(ref != null) {
			path = ref.getPath();
		}
		return path;
	}
	
	public String getImageFileName(String imageKey) {
		String path = getImagePath(imageKey);
		return path == null ? null : new File(path).getName();
	}
	
	
	/**
	 * Composed images keyed by their input strings plus a per-effect suffix; no method here
	 * removes or disposes entries.
	 */
	private Map<String, Image> overlayImageMap = new HashMap<String, Image>();
	
	public Image getImageWithOverlay(String orgPathOrKey, String overlayPathOrKey) {
		
		// Inputs are joined with a space, and a null overlay appears as "null" in the key.
		String key = orgPathOrKey + " " + overlayPathOrKey;
		Image combined = overlayImageMap.get(key);
		
		if(combined == null) {
			
			Image org = getImage(orgPathOrKey);
			Image overlay = overlayPathOrKey != null ? getImage(overlayPathOrKey) : null;
			ImageData orgData = org.getImageData();
			ImageData overlayData = overlay != null ? overlay.getImageData() : null;

			// The result has the original's size, so any overlay part beyond it is clipped.
			combined = new Image(Display.getCurrent(), orgData.width, orgData.height);

			GC gc = new GC(combined);

			gc.drawImage(org, 0, 0);

			if(overlay != null)
			{
				// Aligns the overlay to the bottom-right corner: a 32x32 original with a 16x16
				// overlay draws it at (16,16).
				gc.drawImage(overlay, orgData.width - overlayData.width, orgData.height - overlayData.height);
			}

			gc.dispose();

			overlayImageMap.put(key, combined);
		}
		
		return combined;
	}
	
	public Image getImageWithDropShadow(String orgPathOrKey, String overlayPathOrKey) {
		
		// The suffix keeps this entry apart from the plain overlay image built from the same
		// inputs.
		String key = orgPathOrKey + " " + overlayPathOrKey + " dropshadow";
		Image combined = overlayImageMap.get(key);
		
		if(combined == null) {
			
			Image org = getImage(orgPathOrKey);
			Image overlay = overlayPathOrKey != null ? getImage(overlayPathOrKey) : null;
			ImageData orgData = org.getImageData();
			ImageData overlayData = overlay != null ? overlay.getImageData() : null;

			combined = new Image(Display.getCurrent(), orgData.width, orgData.height);

			GC gc = new GC(combined);



			// The original is drawn at alpha 120 shifted one pixel right and down, then again at
			// full opacity on top, so a one-pixel shadow shows along the right and bottom edges.
			gc.setAlpha(120);
			gc.drawImage(org, 1, 1);

			gc.setAlpha(255);
			gc.drawImage(org, 0, 0);

			if(overlay != null)
			{
				gc.drawImage(overlay, orgData.width - overlayData.width, orgData.height - overlayData.height);
			}

			gc.dispose();

			overlayImageMap.put(key, combined);
		}
		
		return combined;
	}
	
	public Image getImageGrayscaled(String orgPathOrKey, String overlayPathOrKey) {
		
		String key = orgPathOrKey + " " + overlayPathOrKey + " grayscale";
		Image grayscaled = overlayImageMap.get(key);
		
		if(grayscaled == null) {
			
			Image org = getImage(orgPathOrKey);
			Image overlay = overlayPathOrKey != null ? getImage(overlayPathOrKey) : null;
			ImageData orgData = org.getImageData();
			ImageData overlayData = overlay != null ? overlay.getImageData() : null;

			// Composition happens in a temporary image first, because the gray copy is made from
			// the finished picture including the overlay.
			Image combined = new Image(Display.getCurrent(), orgData.width, orgData.height);

			GC gc = new GC(combined);

			gc.setAlpha(255);
			gc.drawImage(org, 0, 0);

			if(overlay != null)
			{
				gc.drawImage(overlay, orgData.width - overlayData.width, orgData.height - overlayData.height);
			}

			gc.dispose();

			grayscaled = new Image(Display.getCurrent(), combined, SWT.IMAGE_GRAY);

			// Only the gray copy is cached, so the temporary image is disposed here.
			combined.dispose();

			overlayImageMap.put(key, grayscaled);
		}
		
		return grayscaled;
	}
	
	public ArrayList<Stroke> getStrokes() {
		return strokes;
	}
	
	/**
	 * Wraps the command name in an Event whose widget is the canvas, so listeners see it as coming
	 * from the ribbon.
	 */
	public boolean trigger(String command) {
		Event evt = new Event();
		evt.text = command;
		evt.widget = RibbonCanvas.Instance;
		return trigger(evt);
	}
	
	/**
	 * The listener is looked up by evt.text; returns false when none is bound or its type is
	 * unsupported. SelectionListener is checked before CommandListener.
	 */
	public boolean trigger(Event evt) {
		boolean triggered = false;
		if (evt != null && evt.text != null) {
			Object listener = commandMap.get(evt.text);
			
			if(listener instanceof SelectionListener) {
				((SelectionListener)listener).widgetSelected(new SelectionEvent(evt));
				triggered = true;
			} else if(listener instanceof CommandListener) {
				((CommandListener)listener).onEvent(new SelectionEvent(evt));
				triggered = true;
			}
		}
		return triggered;
	}
	
	/**
	 * Loads the file, then installs the key filter; the listener is built once, capturing the
	 * shell and display from the first call, and reused by later calls.
	 */
	public ConfApp load(RibbonShell shell, String path) throws Exception {
		
		load(path);
		
		Display display = shell.getShell().getDisplay();
		
		if(keyDownListener == null) {
			
			keyDownListener = new Listener() {
				public void handleEvent(Event evt) {
					// Keys are handled only while this shell is the active one.
					if(display.getActiveShell() == shell.getShell()) {
						
						Stroke eventStroke = new Stroke(evt);
						
						OverlayBackground overlay = RibbonCanvas.Instance.getOverlay();						
						// Esc closes a visible overlay when its single child is an Overlay, and
						// consumes the key so it goes no further.
						if(evt.keyCode == SWT.ESC && overlay.isVisible() == true && overlay.getChildren().length == 1 && overlay.getChildren()[0] instanceof Overlay) {								
							((Overlay)overlay.getChildren()[0]).closeOverlay();
							evt.doit = false;
						} else if(evt.keyCode == SWT.ALT && eventStroke.isCtrl() == false && eventStroke.isShift() == false && eventStroke.isMain() == false) {
							// swallow a lone Alt press
							evt.doit = false;
						} else if(eventStroke.isComplete()) {
							// indexOf matches by equality. Since addBinding replaces an equal
							// stroke, at most one stroke matches.
							int idx = strokes.indexOf(eventStroke);
							// A stroke whose binding is out of context is ignored and the event
							// passes on unchanged.
							if(idx != -1) {
								Stroke match = strokes.get(idx);
								
								if(inContext(match.getBinding())) {
									trigger(match.getBinding().getCommand());
								}
							}
						}					
					} 
				}
			};

		}
		
		// Removing before adding keeps the filter registered exactly once however often load is
		// called.
		display.removeFilter(SWT.KeyDown, keyDownListener);
		display.addFilter(SWT.KeyDown, keyDownListener);
		
		return config;
	}
	
	/**
	 * Errors while reading set the parse-error flag instead of propagating; if xml.load throws,
	 * the previous config and strokes stay in place. Errors from getConfigStore do propagate.
	 */
	public void load(String path) throws Exception {
		setParseError(false);
		ObjectStorage xml = getConfigStore(path);
		// NO_REFERENCES writes and reads plain nested XML without id references; the shared
		// XStream is set back to ID_REFERENCES afterwards.
		ObjectStorage.getXStream().setMode(XStream.NO_REFERENCES);
		try {
			this.config = (ConfApp) xml.load();
			bindings = this.config.getBindings();
			// Strokes are rebuilt from scratch, one per binding key in map order.
			this.strokes = new ArrayList<Stroke>(50);
			
			for(String spec : this.bindings.keySet()) {		
				Stroke stroke = new Stroke(spec);								
				stroke.setBinding(this.bindings.get(spec));				
				this.strokes.add(stroke);
			}
		} catch (Throwable ex) {
			setParseError(true);
		}
		ObjectStorage.getXStream().setMode(XStream.ID_REFERENCES);
	}
	
	/**
	 * The finally block restores reference mode even when saving throws.
	 */
	public void save(String path) throws Exception {
		ObjectStorage xml = getConfigStore(path);		
		ObjectStorage.getXStream().setMode(XStream.NO_REFERENCES);

		try {
			xml.save(config);
		} finally {
			ObjectStorage.getXStream().setMode(XStream.ID_REFERENCES);
		}
	}

	/**
	 * Registers converters, annotations and aliases on the shared XStream on every call, before
	 * returning storage bound to the path.
	 */
	public ObjectStorage getConfigStore(String path) throws Exception {
		ObjectStorage xml = new ObjectStorage(path);
		ObjectStorage.getXStream().registerConverter(new FlatMapConverter(ImageReferenceMap.class, ObjectStorage.getXStream().getMapper()));
		ObjectStorage.getXStream().registerConverter(new FlatMapConverter(BindingMap.class, ObjectStorage.getXStream().getMapper()));
		
		ObjectStorage.getXStream().processAnnotations(Binding.class);
		ObjectStorage.getXStream().processAnnotations(ConfImage.class);
		ObjectStorage.getXStream().processAnnotations(ConfApp.class);
		ObjectStorage.getXStream().processAnnotations(ConfElement.class);
		ObjectStorage.getXStream().processAnnotations(ConfButton.class);
		ObjectStorage.getXStream().processAnnotations(ConfLabel.class);
		ObjectStorage.getXStream().processAnnotations(ConfLayout.class);
		ObjectStorage.getXStream().processAnnotations(ConfSection.class);
		ObjectStorage.getXStream().processAnnotations(ConfTab.class);
		ObjectStorage.getXStream().processAnnotations(ConfTabBar.class);
		ObjectStorage.getXStream().processAnnotations(ConfTitleBar.class);
		ObjectStorage.getXStream().processAnnotations(ConfDivider.class);

		ObjectStorage.getXStream().aliasType("bindings", BindingMap.class);
		ObjectStorage.getXStream().aliasType("images", ImageReferenceMap.class);
		
		return xml;
	}
	
	public Binding addBinding(String spec, String command) {
		return addBinding(spec, command, (String)null);
	}
	
	/**
	 * Adds the binding without a context, then binds the listener; a null listener removes any
	 * existing command mapping.
	 */
	public Binding addBinding(String spec, String command, Object listener) {
		Binding binding = addBinding(spec, command, (String)null);		
		bind(command, listener);
		return binding;
	}	
	
	public Binding addBinding(String spec, String command, String context, Object listener) {
		Binding binding = addBinding(spec, command, context);		
		bind(command, listener);
		return binding;
	}
	
	/**
	 * A key that is already present replaces its map entry, and its earlier stroke is replaced too.
	 */
	public Binding addBinding(String key, String command, String context) {
		BindingMap map = Instance.bindings;		
		Binding bind = new Binding(key, command, context);
		map.put(bind.getKey(), bind);		
		
		Stroke stroke = new Stroke(key);
		stroke.setBinding(bind);
		// Equal strokes are dropped before the new one is added, so the new binding replaces the
		// old stroke.
		this.strokes.removeIf(stroke::equals);
		this.strokes.add(stroke);
		
		return bind;
	}
	
	/**
	 * Linear scan in map order; the first binding with an equal command wins, and null means none
	 * matched.
	 */
	public Binding getBindingFromCommand(String command) {
		Binding res = null;
		
		for(Binding binding : bindings.values()) {
			if(binding.getCommand().equals(command)) {
				res = binding;
				break;
			}
		}
		
		return res;
	}
	
	public UI bind(String command, CommandListener listener) {
		return bind(command, (Object)listener);
	}
	
	/**
	 * A null command is ignored and a null listener unbinds; returning this allows chained calls.
	 */
	public UI bind(String command, Object listener) {
		if(command != null) {
			if (listener != null) {
				commandMap.put(command, listener);
			} else {
				unbind(command);
			}
		}
		return this;
	}
	
	public UI unbind(String command) {
		if(command != null) {
			commandMap.remove(command);
		}
		return this;
	}
	
	// Writes map values as flat child nodes; on reading, each node's "key" attribute becomes the map key.
	class FlatMapConverter extends MapConverter {
		/**
		 * Attribute read from each child element to recover its map key.
		 */
		private final String attributename = "key";
		private Class<? extends Map> mapType;

	    public FlatMapConverter(Class<? extends Map> mapType, Mapper mapper) {
	        super(mapper);
	        this.mapType = mapType;
	    }

	    @SuppressWarnings("rawtypes")
		public boolean canConvert(Class type) {
	    	
	        // Only the exact registered class matches, so a plain LinkedHashMap or any other map
	        // keeps the default converter.
	        if (type==mapType) {
	            return true;
	        }
	        return false;
	    }

	    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
	        Map<String,Object> map = (Map<String, Object>) source;
	        for(Map.Entry<String,Object> entry: map.entrySet()){
	            Object value = entry.getValue();
	            // Each value becomes an element named by its serialized class alias, and the map
	            // key is not written separately.
	            writer.startNode(mapper().serializedClass(value.getClass()));
	            context.convertAnother(value);
	            writer.endNode();
	        }
	    }

	    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
	        Map map = null;

	        try {
	        	// Creates an empty instance of the registered map class, e.g. BindingMap.
	        	map = (Map)mapType.newInstance();

	            populateStringMap(reader, context, map);
	        } catch(Exception ex) {
	          ex.printStackTrace();
	        }

	        return map;
	    }

	    @SuppressWarnings("rawtypes")
		protected void populateStringMap(HierarchicalStreamReader reader, UnmarshallingContext context, Map map) {
	        while (reader.hasMoreChildren()) {
	            reader.moveDown();
	            String key = reader.getAttribute(attributename);
	            Object value = readItem(reader, context, map);
	        	reader.moveUp();	            
	            // A child without the attribute gets a null key, and a repeated key keeps the last
	            // value read.
	            map.put(key, value);            
	        }
	    }
	}	
	
	/**
	 * Elements added here are the ones contextChanged enables or disables; duplicates are not
	 * checked and no method here removes them.
	 */
	public void registerContextualElement(RibbonElement element) {
		contextualElements.add(element);
	}
	
	public void setParseError(boolean isError) {
		this.hasParseError = isError;
	}
	
	public boolean hasParseError() {
		return this.hasParseError;
	}
	
	public boolean isEditMode() {
		return editMode;
	}
	
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	/**
	 * Clears only the element cache; menus stay registered.
	 */
	public void clearCache() {
		keyElementMap.clear();
	}
	
	public void cache(String key, RibbonElement elem) {
		keyElementMap.put(key, elem);
	}
	
	public RibbonElement getByKey(String key) {
		return keyElementMap.get(key);
	}
	
	/**
	 * Linear scan; with several matches the one returned depends on ConcurrentHashMap iteration
	 * order, which is unspecified.
	 */
	public RibbonElement getByCommand(String command) {
		RibbonElement res = null; 
		
		for(RibbonElement val : keyElementMap.values()) {
			if(val.getCommand() != null && val.getCommand().equals(command)) {
				res = val;
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Pair with resumeContextChanges; resuming does not replay dropped changes or redraw.
	 */
	public void suppressContextChanges() {
		contextSuppressed = true;
	}
	
	public void resumeContextChanges() {
		contextSuppressed = false;
	}
	
	/**
	 * Menus are stored by id in a static map, replacing any earlier menu with the same id.
	 */
	public void putMenu(String menuid, Menu menu) {
		menuMap.put(menuid, menu);
	}
	
	public Menu getMenu(String menuid) {
		return menuMap.get(menuid);
	}
}
