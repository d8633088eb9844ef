/*
 * Holds what every model element shares: name, XMI id, visibility, stereotype, namespace, href, an
 * optional type and a list of tagged values. getNamespace derives the output namespace from the
 * raw one, reading the ignore list and base namespace from the most recently created XmiModel. A
 * model must therefore exist before it is called on a non-null namespace, and
 * getFullyQualifiedName builds on its result.
 */
package com.ixdezo.domain.xmi;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class of all XmiElements
 */
public abstract class XmiElement {
    private String _visibility;
    private ArrayList<XmiTaggedValue> taggedValues = new ArrayList<XmiTaggedValue>();
    private String _xmiID;
    /**
     * Starts as an empty string rather than null, though setStereoType may later store null.
     */
    private String _stereotype = "";
    private String _name = null;

    protected String _namespace = null;
    private String href = null;
	private XmiGeneralizableElement type = null;

    public XmiGeneralizableElement getType() {
        return type;
    }

    public void setType(XmiGeneralizableElement type) {
        this.type = type;
    }

    /**
     * Returns the XMI namespace element without any modification.
     */
    public String getRealNamespace() {
        return this._namespace == null ? "" : this._namespace;
    }

    /**
     * @return the href
     */
    public String getHref() {
        return href;
    }

    /**
     * @param href
     *            the href to set
     */
    public void setHref(String href) {
        this.href = href;
    }

    public String getNamespace() {
        if (_namespace == null) {
            return "";
        }

        // An ignore entry is removed only when it starts the current string, and entries apply in
        // list order to the already shortened text.
        String tmp = _namespace;
        // remove ignore list prefix
        if (XmiModel.getXmiModel().getNamespaceIgnoreList() != null) {
            for (String ignore : XmiModel.getXmiModel().getNamespaceIgnoreList()) {
                int idx = tmp.indexOf(ignore);
                if (idx == 0) {
                    tmp = tmp.substring(ignore.length());
                }
            }
        }

        // For raw namespace a.b.c, ignore list a.b and base x, removing the prefix leaves .c,
        // stripping dots gives c, and the base prefix then makes x.c; the final strip removes any
        // edge dots left by either step.
        tmp = StringUtils.strip(tmp, ".");
        // Add namespace prefix
        if (!XmiModel.getXmiModel().getBaseNamespace().equals("")) {
            tmp = XmiModel.getXmiModel().getBaseNamespace() + "." + tmp;
        }

        tmp = StringUtils.strip(tmp, ".");
        return tmp;
    }

    /**
     * @param namespace
     *            the namespace to set
     */
    public void setNamespace(String namespace) {
        this._namespace = namespace;
    }

    public String getID() {
        return _xmiID;
    }

    public void setID(String id) {
        this._xmiID = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getFullyQualifiedName() {
        String ns = getNamespace();
        // An empty namespace yields the bare name, so no leading dot appears.
        return (!ns.equals("")) ? ns + "." + this.getName() : this.getName();
    }

    public String getVisibility() {
        return _visibility;
    }

    public void setVisibility(String value) {
        _visibility = value;
    }

    public ArrayList<XmiTaggedValue> getTaggedValues() {
        return taggedValues;
    }

    public String getStereotype() {
        return _stereotype;
    }

    public void setStereoType(String value) {
        _stereotype = value;
    }

    /**
     * Returns the value of the first tagged value whose name equals key ignoring case, or null
     * when none matches.
     */
    public String findTaggedValue(String key) {
        if (taggedValues == null) {
            return null;
        }

        for (XmiTaggedValue tv : taggedValues) {
            if (tv.getName().equalsIgnoreCase(key)) {
                return tv.getValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "XmiElement [_visibility=" + _visibility + ", _tv=" + ", _xmiID=" + _xmiID + ", _stereotype=" + _stereotype
                + ", _name=" + _name + ", _namespace=" + _namespace + ", href=" + href + "]";
    }
}
