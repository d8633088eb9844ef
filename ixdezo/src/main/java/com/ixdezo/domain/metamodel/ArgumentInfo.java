/*
 * Holds one method argument as a raw type string, and derives whether it is an array and its
 * element type from a trailing "[]".
 */
package com.ixdezo.domain.metamodel;

public class ArgumentInfo extends MetaInfo {
    private String typeExpression;

    public ArgumentInfo(MetaInfo parent) {
       super(parent);
    }

    public String getTypeExpression() {
        return typeExpression;
    }

    public void setTypeExpression(String typeExpression) {
        this.typeExpression = typeExpression;
    }

    /**
     * Removes only the first "[]", so "int[][]" yields "int[]".
     */
    public String getComponentTypeExpression() {
        return typeExpression.replaceFirst("\\[\\]","");
    }

    public String getArraySuffix() {
        return isArray() ? "[]" : "";
    }

    public boolean isArray() {
        if ((typeExpression != null)
           && (typeExpression.endsWith("[]"))) {
            return true;
        }
        return false;
    }
}
