/*
 * Models a class from the XMI model with its attributes, operations and association ends, and
 * three class lists for parents, children and implemented interfaces, all created empty at
 * construction. Its namespace comes from the package it belongs to rather than from its own
 * namespace field. The child and parent flags are stored apart from the lists, so they need not
 * agree with them.
 */
package com.ixdezo.domain.xmi;

import java.util.ArrayList;

public class XmiClass extends XmiGeneralizableElement {
    private ArrayList<XmiAttribute> _attributes;
    private ArrayList<XmiOperation> _operations;
    private ArrayList<XmiAssociationAttr> _associations;
    private ArrayList<XmiClass> _parents = new ArrayList<XmiClass>();
    private ArrayList<XmiClass> _children = new ArrayList<XmiClass>();
    private ArrayList<XmiClass> _interfaces = new ArrayList<XmiClass>();
    private XmiPackage _package;
    private boolean child;
    private boolean parent;

    public XmiClass() {
        _associations = new ArrayList<XmiAssociationAttr>();
        _attributes = new ArrayList<XmiAttribute>();
        _operations = new ArrayList<XmiOperation>();
    }

    public boolean isInterface() {
        // The stereotype is compared in lower case, so Interface or INTERFACE also count, and a
        // null stereotype gives false.
        return (getStereotype() == null) ? false : getStereotype().toLowerCase().equals("interface");
    }

    /**
     * @return the child
     */
    public boolean isChild() {
        return child;
    }

    /**
     * @param child
     *            the child to set
     */
    public void setChild(boolean child) {
        this.child = child;
    }

    /**
     * @return the parent
     */
    public boolean isParent() {
        return parent;
    }

    /**
     * @param parent
     *            the parent to set
     */
    public void setParent(boolean parent) {
        this.parent = parent;
    }

    public ArrayList<XmiClass> getInterfaces() {
        return _interfaces;
    }

    public ArrayList<XmiAssociationAttr> getAssociations() {
        return _associations;
    }

    public ArrayList<XmiOperation> getOperations() {
        return _operations;
    }

    public ArrayList<XmiClass> getParents() {
        return _parents;
    }

    public ArrayList<XmiClass> getChildren() {
        return _children;
    }

    public ArrayList<XmiAttribute> getAttributes() {
        return _attributes;
    }

    @Override
    public String getNamespace() {
        // With no package the namespace is empty, so getFullyQualifiedName falls back to the bare
        // name.
        return (_package == null) ? "" : _package.getNamespace();
    }

    public void setPackage(XmiPackage pck) {
        this._package = pck;
    }

    public XmiPackage getPackage() {
        return _package;
    }

}
