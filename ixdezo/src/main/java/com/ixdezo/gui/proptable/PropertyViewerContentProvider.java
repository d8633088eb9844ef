/*
 * Supplies rows, columns, text, fonts and editor settings for a property tree table of
 * ModelProperty objects, and keeps the top-level properties in a map keyed by name. Calls to
 * setInput, add, remove, group and ungroup change that map or reshape what is shown, then pass the
 * result to every registered notification listener. Value edits go through setValue, which
 * notifies listeners only when the value really changes. Editor choice comes from two static maps
 * shared by all instances: one from a property's type to an editor kind, and one from a value
 * class to a provider of choice values and display text.
 */
package com.ixdezo.gui.proptable;

import com.ixdezo.gui.proptable.model.IContentModel;
import com.ixdezo.gui.proptable.model.IModelTableColumn;
import com.ixdezo.gui.proptable.model.IResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * The IContentModel implementation for the property view
 */
public class PropertyViewerContentProvider implements
        IContentModel<ModelProperty>, ITreeContentProvider {

    public static final String VALUE = "Value";
    public static final String NAME = "Name";

    private void addColumn(ModelTableColumn column) {
        this.columns.put(column.getId(), column);
    }

    /**
     * Insertion-ordered, so getColumns returns the Name column before the Value column.
     */
    private Map<String, IModelTableColumn> columns = new LinkedHashMap<>();

    /**
     * A set, so adding the same listener twice still notifies it once per event.
     */
    private Set<IModelNotificationListener<ModelProperty>> notificationListeners = new LinkedHashSet<>();

    private Map<Class, ICellEditorProvider> cellEditorProviders = new LinkedHashMap<>();
    /**
     * Holds only top-level properties, keyed by name; children are reached through their parents.
     * A later property with the same name replaces the earlier one, and a null name would be
     * rejected by ConcurrentHashMap.
     */
    private Map<String, ModelProperty> inputMap = new ConcurrentHashMap<>();

    public PropertyViewerContentProvider() {
        addColumn(new ModelTableColumn(NAME, NAME, false, false));
        ModelTableColumn valueColumn = new ModelTableColumn(VALUE, VALUE, false, false);
        addColumn(valueColumn);
        // Only the Value column gets a provider of editor choices. Choices come from the provider
        // registered for the property's type, and display text from the provider registered for
        // the element's own runtime class.
        valueColumn.setEditorValueProvider(new IModelColumnEditorValueProvider() {

            @Override
            public Collection<Object> getEditorValues(Object element) {
                if (element instanceof IModelProperty) {
                    IModelProperty property = (IModelProperty) element;
                    IModelColumnEditorValueProvider editorValueProvider = getMultiEditorValueProvider(property);
                    if (editorValueProvider != null) {
                        return editorValueProvider
                                .getEditorValues(element);
                    }
                }
                // A type with no registered provider yields an empty choice list, not null.
                return Arrays.asList();
            }

            @Override
            public String getDisplayText(Object element) {
                if (element == null) {
                    return "";
                }
                IModelColumnEditorValueProvider editorValueProvider = editorValueProviders
                        .get(element.getClass());
                if (editorValueProvider != null) {
                    return editorValueProvider
                            .getDisplayText(element);
                }
                return "";
            }
        });
        valueColumn.setEditable(true);
    }

    @Override
    public List<IModelTableColumn> getColumns() {
        // Copies the values into an array, so the returned fixed-size list does not change when
        // columns are added later.
        return Arrays.asList(columns.values().toArray(new IModelTableColumn[] {}));
    }

    public IModelTableColumn getColumn(String columnId) {
        return columns.get(columnId);
    }

    @Override
    public String getText(IModelTableColumn column, ModelProperty obj) {
        String id = column.getId();
        // Column ids are matched without regard to case; any other column shows the property's
        // toString.
        if (NAME.equalsIgnoreCase(id)) {
            return obj.getName();
        } else if (VALUE.equalsIgnoreCase(id)) {
            return obj.getValue()!=null?obj.getValue().toString():"";
        }
        return obj.toString();
    }

    @Override
    public Color getBackground(IModelTableColumn column, ModelProperty obj) {
        return SWTResourceManager.getColor(IResources.WHITE);
    }

    @Override
    public Color getForeground(IModelTableColumn column, ModelProperty obj) {
        return null;
    }

    @Override
    public Font getFont(IModelTableColumn column, ModelProperty obj) {
        Font font = null;
        // Only top-level properties, which have no parent, get bold 8-point Arial; for all others
        // null is returned.
        if (obj.getParent() == null) {
            font = SWTResourceManager.getFont("arial", 8, SWT.BOLD);
        }
        return font;
    }

    @Override
    public boolean canEdit(IModelTableColumn column, ModelProperty obj) {
        Collection<IModelProperty> childProperties = obj.getProperties();
        // Only leaf properties are editable; a property with children is a group row.
        return childProperties.isEmpty();
    }

    @Override
    public Object getActualValue(IModelTableColumn column, ModelProperty element) {
        return element.getValue();
    }

    @Override
    public void setValue(IModelTableColumn column, ModelProperty element,
            Object value) {
        Object oldValue = element.getValue();
        // Equal references, including both null, count as unchanged. Otherwise equals is used only
        // when both values are non-null, so a change from null to a value or back is always
        // applied and reported.
        boolean sameValue = value == oldValue;
        if (!sameValue && oldValue != null && value != null) {
            if (oldValue.equals(value)) {
                sameValue = true;
            }
        }
        if (!sameValue) {
            element.setValue(value);
            notifyElementUpdate(element, oldValue, value);
        }
    }

    /**
     * Notify the update
     *
     * @param element The element
     * @param oldValue Old value
     * @param newValue New value
     */
    protected void notifyElementUpdate(ModelProperty element, Object oldValue,
            Object newValue) {
        // Listeners are called in the order they were added.
        for (IModelNotificationListener<ModelProperty> listener : this.notificationListeners) {
            listener.notifyUpdate(element, oldValue, newValue);
        }
    }

    @Override
    public Image getImage(IModelTableColumn column, ModelProperty obj) {
        return null;
    }

    @Override
    public void dispose() {

    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

    }

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof Collection<?>) {
            return ((Collection<?>) inputElement).toArray();
        }
        return new Object[0];
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof ModelProperty) {
            ModelProperty property = (ModelProperty) parentElement;
            return property.getProperties().toArray();
        }
        return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof ModelProperty) {
            return ((ModelProperty) element).getParent();
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof ModelProperty) {
            ModelProperty property = (ModelProperty) element;
            return !property.getProperties().isEmpty();
        }
        return false;
    }

    @Override
    public EditorConfiguration getEditorConfiguration(
            IModelTableColumn column, ModelProperty element) {
        EditorConfiguration configuration = new EditorConfiguration();
        // A type that is not in editorTypes gives a configuration whose editor type is null.
        EditorType editorType = editorTypes.get(element.getType());
        configuration.setEditorType(editorType);
        return configuration;
    }

    /**
     * Register a cell editor provider
     *
     * @param clazz The property class type
     * @param cellEditorProvider The cell editor provider
     */
    public final void registerCellEditorProvider(Class clazz,
            ICellEditorProvider cellEditorProvider) {
        // A null class or provider is ignored; registering again for the same class replaces the
        // earlier provider.
        if (cellEditorProvider != null && clazz != null) {
            this.cellEditorProviders.put(clazz, cellEditorProvider);
        }
    }

    /**
     * Register a column editor value provider
     *
     * @param clazz The class
     * @param columnEditorValueProvider The column editor value provider
     */
    public final void registerColumnEditorValueProvider(Class clazz,
            IModelColumnEditorValueProvider columnEditorValueProvider) {
        if (columnEditorValueProvider != null && clazz != null) {
            // Writes to the static map, so the registration is seen by every instance of this
            // class.
            editorValueProviders.put(clazz, columnEditorValueProvider);
        }
    }

    @Override
    public Class getEditorValueType(IModelTableColumn column,
            ModelProperty element) {
        return element.getType();
    }

    /**
     * Static and shared by all instances; lookups use the exact class, so a subclass does not
     * match its parent's entry.
     */
    private static final Map<Class<?>, EditorType> editorTypes = new HashMap<>();
    private static final Map<Class<?>, IModelColumnEditorValueProvider> editorValueProviders = new HashMap<>();

    static {
        editorValueProviders.put(Boolean.class,
                BooleanColumnEditorValueProvider.INSTANCE);
        editorTypes.put(Integer.class, EditorType.TEXT);
        editorTypes.put(Boolean.class, EditorType.TEXT);
        editorTypes.put(Float.class, EditorType.TEXT);
        editorTypes.put(Double.class, EditorType.TEXT);
        // This later put replaces the earlier TEXT entry, so Boolean properties end up with the
        // COMBO editor type.
        editorTypes.put(Boolean.class, EditorType.COMBO);
        editorTypes.put(String.class, EditorType.TEXT);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K extends ICellEditorProvider> K getCellEditorProvider(Class type) {
        // The cast is unchecked; a caller that expects the wrong provider type gets a
        // ClassCastException where it uses the result.
        return (K) this.cellEditorProviders.get(type);
    }

    /**
     * Get the column editor value provider
     *
     * @param property The property
     * @return The column editor value provider
     */
    protected IModelColumnEditorValueProvider getMultiEditorValueProvider(
            IModelProperty property) {
        return editorValueProviders.get(property.getType());
    }

    /**
     * Add the model notification listeners
     *
     * @param listener The model notification listener
     */
    public final void addModelNotificationListeners(
            IModelNotificationListener<ModelProperty> listener) {
        if (listener != null) {
            this.notificationListeners.add(listener);
        }
    }

    /**
     * Remove the model notification listeners
     *
     * @param listener The model notification listener
     */
    public final void removeModelNotificationListeners(
            IModelNotificationListener<ModelProperty> listener) {
        if (listener != null) {
            this.notificationListeners.remove(listener);
        }
    }

    public String getKey(ModelProperty modelProperty) {
        return modelProperty.getName();
    }

    @Override
    public void setInput(Collection<ModelProperty> input) {
        // The old input is discarded before the new one is loaded, so a null input leaves an empty
        // map and listeners receive an empty collection.
        inputMap.clear();
        if (input != null) {
            for (ModelProperty property : input) {
                inputMap.put(property.getName(), property);
            }
        }
        // Passes the map's live values view rather than the list given by the caller. Its order
        // follows the hash map, not the input order, and duplicate names appear once.
        fireSetInput(inputMap.values());
    }

    /**
     * Notify the listeners of the new input
     *
     * @param values The values
     */
    protected void fireSetInput(Collection<ModelProperty> values) {
        for (IModelNotificationListener<ModelProperty> listener : this.notificationListeners) {
            listener.notifysetInput(values);
        }
    }

    /**
     * Resolves a slash-separated path: the first segment is looked up by name among top-level
     * properties, and each later segment is looked up among the previous property's children. For
     * "A/B", the value of child "B" of top-level "A" is returned. The return type is chosen by the
     * caller and the cast is unchecked.
     */
    public <T> T queryPropertyValue(String path) {
        if (path == null || path.isEmpty()) {
            throw new RuntimeException("Invalid path : " + path);
        }
        String[] tokens = path.split("\\/");
        if (tokens != null && tokens.length > 0) {
            String token = tokens[0];
            ModelProperty parentProperty = inputMap.get(token);
            if (parentProperty != null) {
                for (int index = 1; index < tokens.length; index++) {
                    token = tokens[index];
                    parentProperty = (ModelProperty) parentProperty
                            .getProperty(token);
                    // Stops at the first missing segment; the null then leads to the exception
                    // below.
                    if (parentProperty == null) {
                        break;
                    }
                }
            }
            if (parentProperty != null) {
                // A property that exists but has a null value returns null rather than throwing.
                return (T) parentProperty.getValue();
            }
        }
        throw new RuntimeException("property not found path:" + path);
    }

    @Override
    public void group() {
        // Grouping re-sends the top-level properties, and the tree view shows their children
        // beneath them.
        fireSetInput(inputMap.values());
    }

    @Override
    public void ungroup() {
        // Ungrouping sends a flat list of every leaf under each top-level property.
        Collection<ModelProperty> allProperties = new ArrayList<ModelProperty>();
        for (ModelProperty property : inputMap.values()) {
            propertyList(property, allProperties);
        }
        fireSetInput(allProperties);
    }

    /**
     * Walks depth-first and adds only properties without children. For A with children B and C,
     * where B has child D, the list becomes D, C.
     */
    private void propertyList(ModelProperty property,
            Collection<ModelProperty> allProperties) {
        if (!property.getProperties().isEmpty()) {
            for (IModelProperty child : property
                    .getProperties()) {
                propertyList((ModelProperty) child,
                        allProperties);
            }
            return;
        }
        allProperties.add(property);
    }

    @Override
    public void remove(List<ModelProperty> properties) {
        for (ModelProperty property : properties) {
            // A child is detached from its parent, while a top-level property is removed from
            // inputMap by name.
            ModelProperty parent = (ModelProperty) getParent(property);
            if (parent != null) {
                parent.removeProperty(property);
            } else {
                inputMap.remove(property.getName());
            }
        }
        // Listeners receive the whole list once, after all removals are done.
        for (IModelNotificationListener<ModelProperty> listener : this.notificationListeners) {
            listener.notifyRemove(properties);
        }

    }

    @Override
    public void add(List<ModelProperty> properties) {
        // Added properties go in as top-level entries keyed by name and replace any existing entry
        // with that name. A null list adds nothing, but listeners are still called with null.
        if (properties != null) {
            for (ModelProperty property : properties) {
                inputMap.put(property.getName(), property);
            }
        }
        for (IModelNotificationListener<ModelProperty> listener : this.notificationListeners) {
            listener.notifyAdd(properties);
        }
    }

    @Override
    public void notifyUpdateFailure(ModelProperty element, String errMsg) {
        // Only forwards the message; the element's value is left as it is.
        for (IModelNotificationListener<ModelProperty> listener : this.notificationListeners) {
            listener.notifyUpdateFailure(element, errMsg);
        }
    }
}
