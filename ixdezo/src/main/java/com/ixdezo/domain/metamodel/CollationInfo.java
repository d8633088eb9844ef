/*
 * Holds a character set name and a collation name, each paired with a flag saying whether it is
 * the default; both constructors pass a null parent, so instances sit outside the parent chain.
 */
package com.ixdezo.domain.metamodel;

public class CollationInfo extends MetaInfo {
    private String charset;
    private String collation;
    private boolean defaultCollation;
    private boolean defaultCharset;

    public CollationInfo() {
        super(null);
    }

    /**
     * The argument order is defaultCharset before defaultCollation, the reverse of the assignment
     * order below, so swapping the last two call arguments mixes up the two flags without any
     * error.
     */
    public CollationInfo(String charset, String collation, boolean defaultCharset, boolean defaultCollation) {
        super(null);
        this.charset = charset;
        this.collation = collation;
        this.defaultCollation = defaultCollation;
        this.defaultCharset = defaultCharset;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getCollation() {
        return collation;
    }

    public void setCollation(String collation) {
        this.collation = collation;
    }

    public boolean isDefaultCollation() {
        return defaultCollation;
    }

    public void setDefaultCollation(boolean defaultCollation) {
        this.defaultCollation = defaultCollation;
    }

    public boolean isDefaultCharset() {
        return defaultCharset;
    }

    public void setDefaultCharset(boolean defaultCharset) {
        this.defaultCharset = defaultCharset;
    }

}
