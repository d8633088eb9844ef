/*
 * An attribute of a model element, adding a multiplicity and an initial value kept as a raw
 * string, both null until set.
 */
package com.ixdezo.domain.xmi;

/**
 * Represents a XML attribute
 */
public class XmiAttribute extends XmiElement {
   private XmiMultiplicity _multiplicity;
   private String _initValue;

   public XmiMultiplicity getMultiplicity() {
      return _multiplicity;
   }
   public void setMultiplicity(XmiMultiplicity multiplicity) {
      this._multiplicity = multiplicity;
   }
   public String getInitialValue() {
      return _initValue;
   }
   public void setInitialValue(String initValue) {
      this._initValue = initValue;
   }
   
   
}
