package com.ixdezo.domain.metamodel;

import com.ixdezo.gui.util.ClientUtil;

/**
 * Multiplicity as a lower and an upper bound, where -1 means unlimited (*). The default is 0..1.
 */
public abstract class MultiplicityObject extends MetaInfo {

    protected Integer cardinalityLow = 0;//lower bound
    protected Integer cardinalityHigh = 1;//upper bound -1 for * (unlimited)

    public MultiplicityObject(MetaInfo parent) {
       super(parent);
    }

    /**
     * @return minimum cardinality
     */
    public Integer getCardinalityLow() {
        return cardinalityLow;
    }

    public void setCardinalityLow(Integer cardinalityLow) {
       // Rejects negatives. A null argument throws NullPointerException on unboxing before the
       // check.
       if (cardinalityLow < 0) {
           throw new IllegalArgumentException("Minimum cardinality must be >= 0");
       }
       this.cardinalityLow = cardinalityLow;
    }

    /**
     * @return maximum cardinality or -1 (unlimited)
     */
    public Integer getCardinalityHigh() {
        return cardinalityHigh;
    }

    public void setCardinalityHigh(Integer cardinalityHigh) {
      // Accepted upper bounds are -1 (unlimited) or 1 and above, while 0 and null are rejected.
      if ((cardinalityHigh == null)||
          (cardinalityHigh < -1)||
          (cardinalityHigh == 0)
          ) {
           throw new IllegalArgumentException("Invalid maximum cardinality: "+cardinalityHigh);
       }
       this.cardinalityHigh = cardinalityHigh;
    }

    /**
     * Parses and sets CardinalityLow and CardinalityHigh from  the given arguments.
     * A cardinalityExpression without the ".." separator sets a bounds of 0..* 
     * @param cardinality
     */
    public void fromCardinalityExpression(String cardinality) {
        // Sets the fields directly, skipping the setter checks. "*" becomes -1 on either side:
        // "1..*" gives 1 and -1, and "0..5" gives 0 and 5. Non-numeric bounds throw
        // NumberFormatException. Anything without "..", such as "1" or "*", gives 0..*.
        if ((ClientUtil.isValidString(cardinality))&&(cardinality.contains(".."))) {
           String[] lowHigh = cardinality.split("\\.\\.");
           lowHigh[0] = lowHigh[0].replace("*", "-1");
           lowHigh[1] = lowHigh[1].replace("*", "-1");
           this.cardinalityLow = Integer.parseInt(lowHigh[0]);
           this.cardinalityHigh = Integer.parseInt(lowHigh[1]);
        } else {
           this.cardinalityLow = 0;
           this.cardinalityHigh = -1;
        }
    }

    /**
     * Convenience method that covers array columns (postgres: text[], String[] property).
     * Returns true if the cardinality is not 1..1 - but e.g. * or 0..* or 1..*
     * @return
     */
    public boolean isArray() {
       // True for any upper bound other than 1, so -1 and 5 both count, while 0..1 and 1..1 do
       // not.
       if (this.cardinalityHigh != 1) {
         return true;
       }
       return false;
    }

    /**
     * @return the lower and upper bound expression, e.g. 0..*
     */
    public String getCardinalityString() {
       // A lower bound of -1 also prints "*". Bounds 1 and -1 give "1..*", and a null lower bound
       // drops the "..".
       StringBuffer res = new StringBuffer();
       if (cardinalityLow != null) {
           res.append(cardinalityLow == -1 ? "*" : cardinalityLow);
           res.append("..");
       }
       if (cardinalityHigh != null) {
           res.append(cardinalityHigh == -1 ? "*" : cardinalityHigh);
       }
       return res.toString();
    }

    public String toString() {
      return getName()+" "+getCardinalityString();
    }

}//MultiplicityObject
