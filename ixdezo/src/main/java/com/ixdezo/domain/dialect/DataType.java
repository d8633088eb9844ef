/*
 * Describes one column data type of a SQL dialect: its name, an optional type it aliases,
 * category, literal syntax, numeric and length limits, and capability flags. Instances are plain
 * holders filled through setters. equivalentTo treats a type and its alias as the same by
 * case-insensitive name, isSetOrEnum recognises the two enumerated kinds by name, and compareTo
 * orders types by exact name. The numeric category constant is the value DialectConfig.isNumeric
 * compares against.
 */
package com.ixdezo.domain.dialect;

import java.math.BigInteger;

public class DataType implements Comparable<DataType> {

    /**
     * Category labels for the category field; isNumeric in DialectConfig matches them ignoring
     * case, so numeric or NUMERIC also qualify.
     */
    public static final String CATEGORY_CHAR = "Character";
    public static final String CATEGORY_NUMERIC = "Numeric";
    public static final String CATEGORY_DATETIME = "Date and time";
    public static final String CATEGORY_BINARY = "Binary";

    private String name;
    private DataType aliasFor; // datatype this one is an alias for
    private String displayFormat;
    private String category;
    private String description;
    private int storageBits; //bits of storage to store value
    private int javaSqlType; //according to java.sql.Types
    private String javaType; //suggested datatype in java class files

    private String ansiType;

    private String literalPrefix;
    private String literalSuffix;

    /**
     * Boxed, so null is possible and distinct from zero; callers unboxing these must check first.
     */
    private Integer maxPrecision; //for float, numeric and decimal types
    private Integer minScale; //for float, numeric and decimal types
    private Integer maxScale; //for float, numeric and decimal types

    private Long maxLength; //for string types
    /**
     * BigInteger so limits beyond the long range, such as an unsigned 64-bit maximum, still fit.
     */
    private BigInteger minValue; //for integer and currency types
    private BigInteger maxValue;//for integer and currency types

    /**
     * Whether the type takes a length, precision or scale argument; primitives, so they read as
     * false when never set.
     */
    private boolean isColumnLength;
    private boolean isPrecision;
    private boolean isScale;
    private boolean caseSensitive;
    private boolean unsignedType;
    private String createParams;

    /**
     * Boxed flags: each can be null when never set, so callers unboxing them must check for null
     * first.
     */
    private Boolean isZeroFillable;

    private Boolean isSignable;

    private Boolean hasDisplayWidth;

    /**
     * Primitive, unlike the neighbouring uniqueness and auto-increment flags, so an unset value
     * reads as false rather than null.
     */
    private boolean isNullable;
    private Boolean isUniquable;
    private Boolean isAutoIncrementable;

    private String defaultValue;

    private String argType;
    private Integer argMin;
    private Integer argMax;


    /**
     * Matches in four ways, all by case-insensitive name: same names, this type's alias named like
     * obj, both aliases named alike, or obj's alias named like this type. Only one alias level is
     * followed, so if A aliases B and B aliases C, A and C do not match. Example: INTEGER aliasing
     * INT and a plain int type match through the second test. name and obj must be non-null.
     */
    public boolean equivalentTo(DataType obj) {
        boolean res = false;
        if (name.equalsIgnoreCase(obj.name) || (aliasFor != null && aliasFor.name.equalsIgnoreCase(obj.name)) || (aliasFor != null && obj.aliasFor != null && aliasFor.name.equalsIgnoreCase(obj.aliasFor.name)) || (obj.aliasFor != null && name.equalsIgnoreCase(obj.aliasFor.name))) {
            res = true;
        }
        return res;
    }

    //GETTERS-SETTERS______________________________________________________

    public String getName() {
        return name;
    }

    /**
     * compareTo, equivalentTo and isSetOrEnum all dereference name, so set it before those are
     * used.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only the alias's name is consulted by equivalentTo; the alias's own alias is never followed.
     */
    public DataType getAliasFor() {
        return aliasFor;
    }

    public void setAliasFor(DataType aliasFor) {
        this.aliasFor = aliasFor;
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    public void setDisplayFormat(String displayFormat) {
        this.displayFormat = displayFormat;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStorageBits() { return storageBits; }

    public void setStorageBits(int storageBits) { this.storageBits = storageBits; }

    public int getJavaSqlType() {
        return javaSqlType;
    }

    public void setJavaSqlType(int javaSqlType) {
        this.javaSqlType = javaSqlType;
    }

    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    public String getAnsiType() {
        return ansiType;
    }

    public void setAnsiType(String ansiType) {
        this.ansiType = ansiType;
    }

    public boolean isPrecision() {
        return isPrecision;
    }

    public void setPrecision(boolean precision) {
        isPrecision = precision;
    }

    public boolean isScale() {
        return isScale;
    }

    public void setScale(boolean scale) {
        isScale = scale;
    }

    public Integer getMaxPrecision() {
        return maxPrecision;
    }

    public void setMaxPrecision(Integer maxPrecision) {
        this.maxPrecision = maxPrecision;
    }

    public Integer getMinScale() {
        return minScale;
    }

    public void setMinScale(Integer minScale) {
        this.minScale = minScale;
    }

    public Integer getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(Integer maxScale) {
        this.maxScale = maxScale;
    }

    public boolean isColumnLength() {
        return isColumnLength;
    }

    /**
     * Writes the isColumnLength field read by isColumnLength; the setter name differs from the
     * getter.
     */
    public void setHasColumnLength(boolean hasLength) {
        this.isColumnLength = hasLength;
    }

    public Long getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Long maxLength) {
        this.maxLength = maxLength;
    }

    public BigInteger getMinValue() {
        return minValue;
    }

    public void setMinValue(BigInteger minValue) {
        this.minValue = minValue;
    }

    public BigInteger getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(BigInteger maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Same field as getIsAutoIncrementable, and setAutoIncrementable and setIsAutoIncrementable
     * both write it; may return null.
     */
    public Boolean isAutoIncrementable() {
        return isAutoIncrementable;
    }

    public void setAutoIncrementable(Boolean autoIncrementable) {
        isAutoIncrementable = autoIncrementable;
    }

    public Boolean getIsZeroFillable() {
        return isZeroFillable;
    }

    public void setIsZeroFillable(Boolean zeroFillable) {
        isZeroFillable = zeroFillable;
    }

    public Boolean getIsSignable() {
        return isSignable;
    }

    public void setIsSignable(Boolean signable) {
        isSignable = signable;
    }


    public boolean isNullable() {
        return isNullable;
    }

    public void setNullable(boolean nullable) {
        isNullable = nullable;
    }

    public Boolean getHasDisplayWidth() {
        return hasDisplayWidth;
    }

    public void setHasDisplayWidth(Boolean hasDisplayWidth) {
        this.hasDisplayWidth = hasDisplayWidth;
    }

    public Boolean getIsUniquable() {
        return isUniquable;
    }

    public void setIsUniquable(Boolean uniquable) {
        isUniquable = uniquable;
    }

    public Boolean getIsAutoIncrementable() {
        return isAutoIncrementable;
    }

    public void setIsAutoIncrementable(Boolean autoIncrementable) {
        isAutoIncrementable = autoIncrementable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getLiteralPrefix() {
        return literalPrefix;
    }

    public void setLiteralPrefix(String literalPrefix) {
        this.literalPrefix = literalPrefix;
    }

    public String getLiteralSuffix() {
        return literalSuffix;
    }

    public void setLiteralSuffix(String literalSuffix) {
        this.literalSuffix = literalSuffix;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public String getCreateParams() {
        return createParams;
    }

    public void setCreateParams(String createParams) {
        this.createParams = createParams;
    }

    public boolean isUnsignedType() {
        return unsignedType;
    }

    public void setUnsignedType(boolean unsignedType) {
        this.unsignedType = unsignedType;
    }

    /**
     * Find out, if datatype is SET or ENUM
     * @return true, if datatype is SET or ENUM
     */
    public boolean isSetOrEnum() {
        // Case-insensitive, so ENUM, Enum and set all qualify; a null name throws
        // NullPointerException.
        if (this.name.equalsIgnoreCase("enum") || this.name.equalsIgnoreCase("set")) {
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(DataType obj) {
        // Case-sensitive String ordering on name, unlike equivalentTo, so INT and int are unequal
        // here and INT sorts first. A null name on either side throws.
        return name.compareTo(obj.getName());
    }
}
