/*
 * Describes one end of an association: its owning association, the opposite end, whether it is
 * navigable, changeability and aggregation kept as raw strings, and a multiplicity. Each object
 * holds its own link to the other end, so a pair is fully connected only after setOther has been
 * called on both ends.
 */
package com.ixdezo.domain.xmi;

/**
 * Represents one role in an XmiAssociation
 */
public class XmiAssociationAttr extends XmiElement {
    private XmiAssociation _assoc = null;
    private XmiAssociationAttr _other = null;
    /**
     * Defaults to false, so an end counts as not navigable unless setNavigable says otherwise.
     */
    private boolean _isNavigable;
    private String _changeability;
    private String _aggregation = null;
    private XmiMultiplicity _multiplicity;

    public XmiAssociation getAssociation() {
        return _assoc;
    }

    public void setAssociation(XmiAssociation assoc) {
        this._assoc = assoc;
    }

    /*
     * The other end of the relationship.
     */
    public XmiAssociationAttr getOther() {
        return _other;
    }

    public void setOther(XmiAssociationAttr other) {
        this._other = other;
    }

    public boolean isNavigable() {
        return _isNavigable;
    }

    public void setNavigable(boolean isNavigable) {
        this._isNavigable = isNavigable;
    }

    public String getChangeability() {
        return _changeability;
    }

    public void setChangeability(String changeability) {
        this._changeability = changeability;
    }

    public String getAggregation() {
        return _aggregation;
    }

    public void setAggregation(String aggregation) {
        this._aggregation = aggregation;
    }

    public XmiMultiplicity getMultiplicity() {
        return _multiplicity;
    }

    public void setMultiplicity(XmiMultiplicity multiplicity) {
        this._multiplicity = multiplicity;
    }
}
