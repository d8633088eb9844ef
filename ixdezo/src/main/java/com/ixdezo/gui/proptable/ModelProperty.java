/*
 * Holds one entry of a property table: a name, a value with its declared type, an optional
 * description and a list of child properties that makes it a group. getProperties returns the live
 * child list, so children are added through it. getProperty finds a child by name and
 * removeProperty drops one. The description stays null until setDescription is called.
 */
package com.ixdezo.gui.proptable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A named, typed value with a description. A property with child properties is a group; a
 * top-level property has no parent.
 */
public class ModelProperty implements IModelProperty {

    private String name;
    private Object value;
    private Class type;
    private String description;
    private ModelProperty parent;
    /**
     * Starts empty and is never replaced, so a property without children returns an empty
     * collection, never null; changes made through getProperties change this same list.
     */
    private Collection<IModelProperty> properties = new ArrayList<IModelProperty>();

    public ModelProperty(String name, Object value, Class type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Class getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ModelProperty getParent() {
        return parent;
    }

    public Collection<IModelProperty> getProperties() {
        return properties;
    }

    /**
     * The child property with the given name, or null.
     */
    public IModelProperty getProperty(String name) {
        // Scans children in insertion order and returns the first ModelProperty whose name equals
        // the argument, so with duplicate names the earliest wins; children that are not
        // ModelProperty instances are never matched.
        for (IModelProperty property : properties) {
            if (property instanceof ModelProperty && ((ModelProperty) property).getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public void removeProperty(ModelProperty property) {
        // ModelProperty does not override equals, so this removes by identity; removing a child
        // that is not in the list leaves it unchanged.
        properties.remove(property);
    }
}
