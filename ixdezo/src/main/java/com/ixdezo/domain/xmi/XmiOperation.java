/*
 * Models an operation with its ordered parameter list, an abstract flag and a flag for an array
 * return type. The two lookups scan the parameters in order and return the first whose name or id
 * matches, or null when none does.
 */
package com.ixdezo.domain.xmi;

import com.ixdezo.gui.util.ClientUtil;

/**
 * Represents a XML operation (also known as "methods")
 */
public class XmiOperation extends XmiElement {
    private boolean isReturntypeArray = false;
    private java.util.ArrayList<XmiParameter> _params = new java.util.ArrayList<XmiParameter>();
    private boolean isabstract;

    public boolean isAbstract() {
        return isabstract;
    }

    /**
     * @param isabstract
     *            the isabstract to set
     */
    public void setAbstract(boolean isabstract) {
        this.isabstract = isabstract;
    }

    public boolean isReturnTypeArray() {
        return isReturntypeArray;
    }

    /**
     * Marks whether the return type is an array
     */
    public void setIsReturnTypeArray(boolean value) {
        isReturntypeArray = value;
    }

    public java.util.ArrayList<XmiParameter> getParameters() {
        return _params;
    }

    public XmiParameter getParamByName(String name) {

        // When parameters share a name, the first one in list order wins.
        for (XmiParameter param : _params) {
            if (ClientUtil.safeEquals(name, param.getName())) {
                return param;
            }
        }

        return null;
    }

    public XmiParameter getParamById(String id) {

        for (XmiParameter param : _params) {
            if (ClientUtil.safeEquals(id, param.getID())) {
                return param;
            }
        }

        return null;
    }

}
