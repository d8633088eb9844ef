/*
 * Models an association between two classes: a direction value, the class at each end, and an
 * attribute object describing each end's role. The setters only store references, and nothing here
 * checks that the end attributes point back to this association or that their types match the
 * source and target classes.
 */
package com.ixdezo.domain.xmi;

/**
 * Represents a XML Association
 */
public class XmiAssociation extends XmiElement {
    private XmiDirection _dir;
    private XmiClass _srcType;
    private XmiClass _dstType;
    private XmiAssociationAttr _src;
    private XmiAssociationAttr _dst;

    public XmiDirection getDirection() {
        return _dir;
    }

    public void setDirection(XmiDirection dir) {
        this._dir = dir;
    }

    public XmiClass getSourceType() {
        return _srcType;
    }

    public void setSourceType(XmiClass srcType) {
        this._srcType = srcType;
    }

    public XmiClass getTargetType() {
        return _dstType;
    }

    public void setTargetType(XmiClass dstType) {
        this._dstType = dstType;
    }

    public void setSource(XmiAssociationAttr src) {
        this._src = src;
    }

    public void setTarget(XmiAssociationAttr dst) {
        this._dst = dst;
    }

    public XmiAssociationAttr getSource() {
        return this._src;
    }

    public XmiAssociationAttr getTarget() {
        return this._dst;
    }
    
    
}
