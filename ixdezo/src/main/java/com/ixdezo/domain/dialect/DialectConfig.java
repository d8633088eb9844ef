/*
 * Holds the settings for one SQL dialect and version: a connection URL template with placeholders,
 * driver and implementation class names, date and time formats, editor class names, the catalog of
 * DataType entries with a String-to-String translation map, statement text and several behaviour
 * flags. createUrl fills the template, while getDataTypeByName and isNumeric search the catalog.
 * Several getters turn a null field into false or an empty string, so those results are never
 * null. compareTo orders configs by dialect name, then version.
 */
package com.ixdezo.domain.dialect;

import com.ixdezo.domain.metamodel.CollationInfo;
import com.ixdezo.gui.util.ClientUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;

public class DialectConfig implements Serializable, Comparable<DialectConfig> {

    private String dialectName;
    private String dialectVersion;
    /**
     * Boxed and may stay null; getLogical reports null as false.
     */
    private Boolean logical;

    private String liquibaseTypename; //Liquibase database type

    private String liquibaseDatabaseVersion;

    private Boolean primaryKeyIsIndex;

    private String url;
    private String driverName;
    private String implementationClass;

    private String columnEditorClass;
    private String tableEditorClass;
    private String viewEditorClass;

    private String dateFormat;
    private String timeFormat;
    private String dateTimeFormat;
    private String timestampFormat;

    private String defaultPort;
    private String defaultUser;

    private boolean foreignKeysInCreate;
    private boolean foreignKeysInCreateNamed;

    private ArrayList<DataType> dataTypes;
    /**
     * Insertion-ordered map created eagerly; getTypeTranslations returns this instance itself, so
     * changes by callers modify the config.
     */
    private LinkedHashMap<String, String> typeTranslations = new LinkedHashMap<String, String>();

    private String statementSeparator;
    
    private String preStatement;
    private String postStatement;
    
    private Boolean hideInConnectionList;
    private Boolean multiStatementSupport;
    private Boolean disableForeignKeyChecks;

    private List<CollationInfo> collations;

    private String createDDL;

    /**
     * Starts both lists empty so the lookups below can iterate without a null check; the getters
     * hand out these same lists, so edits by callers change this config.
     */
    public DialectConfig() {
        this.dataTypes = new ArrayList<>();
        this.collations = new ArrayList<>();
    }

    /**
     * Create database url - by replacing server, port and databasename to actual values in the template.
     */
    public String createUrl(String server, String port, String dbName) {
        String template = getUrlTemplate();
        // Only the first occurrence of each placeholder is replaced. The values are inserted
        // literally. A null value or a null template throws.
        template = template.replaceFirst("\\$SERVER\\$", Matcher.quoteReplacement(server));
        template = template.replaceFirst("\\$PORT\\$", Matcher.quoteReplacement(port));
        template = template.replaceFirst("\\$DATABASENAME\\$", Matcher.quoteReplacement(dbName));
        return template;
    }

    public String getDialectName() {
        return dialectName;
    }

    public void setDialectName(String dialectName) {
        this.dialectName = dialectName;
    }

    public String getDialectVersion() { return dialectVersion; }

    public void setDialectVersion(String dialectVersion) { this.dialectVersion = dialectVersion; }

    public Boolean getLogical() {
        // A null flag reads as FALSE, so callers may unbox the result directly.
        return this.logical == null ? Boolean.FALSE : this.logical;
    }


    public void setLogical(Boolean logical) {
        this.logical = logical;
    }

    public String getLiquibaseTypename() {
        return liquibaseTypename;
    }

    public String getLiquibaseDatabaseVersion() {
        return liquibaseDatabaseVersion;
    }

    /**
     * Returns the raw template with its placeholders still in it; createUrl produces the filled
     * URL.
     */
    public String getUrlTemplate() {
        return url;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }


    public ArrayList<DataType> getDataTypes() {
        return dataTypes;
    }

    /**
     * Linear scan returning the first entry whose name matches case-insensitively, so with
     * duplicate names the earlier one wins; a null typeName or no match gives null. An entry with
     * a null name throws.
     */
    public DataType getDataTypeByName(String typeName) {
        DataType res = null;
        if (typeName != null) {
            for (DataType entDataType : getDataTypes()) {
                if (entDataType.getName().equalsIgnoreCase(typeName)) {
                    res = entDataType;
                    break;
                }
            }
        }
        return res;
    }

    public boolean isNumeric(String typeName) {
        // Unknown types are not numeric; a found type with a null category throws, and the
        // category comparison ignores case.
        DataType dataType = this.getDataTypeByName(typeName);
        if (dataType != null) {
            return (dataType.getCategory().equalsIgnoreCase(DataType.CATEGORY_NUMERIC));
        }
        return false;
    }

    /**
     * List of collations.
     */
    public List<CollationInfo> getCollations() {
        return collations;
    }

    public LinkedHashMap<String, String> getTypeTranslations() {
        return typeTranslations;
    }

    public String getImplementationClass() {
        return implementationClass;
    }

    public void setImplementationClass(String implementationClass) {
        this.implementationClass = implementationClass;
    }

    public String getTableEditorClass() {
        return tableEditorClass;
    }

    public void setTableEditorClass(String tableEditorClass) {
        this.tableEditorClass = tableEditorClass;
    }

    public String getColumnEditorClass() {
        return columnEditorClass;
    }

    public void setColumnEditorClass(String columnEditorClass) {
        this.columnEditorClass = columnEditorClass;
    }

    public String getViewEditorClass() {
        return viewEditorClass;
    }

    public void setViewEditorClass(String viewEditorClass) {
        this.viewEditorClass = viewEditorClass;
    }

    public boolean isForeignKeysInCreate() {
        return foreignKeysInCreate;
    }

    public void setForeignKeysInCreate(boolean foreignKeysInCreate) {
        this.foreignKeysInCreate = foreignKeysInCreate;
    }

    public boolean isForeignKeysInCreateNamed() {
        return foreignKeysInCreateNamed;
    }

    public void setForeignKeysInCreateNamed(boolean foreignKeysInCreateNamed) {
        this.foreignKeysInCreateNamed = foreignKeysInCreateNamed;
    }

    public String getDefaultPort() {
        return defaultPort;
    }

    public void setDefaultPort(String defaultPort) {
        this.defaultPort = defaultPort;
    }

    public String getDefaultUser() {
        return defaultUser;
    }

    public void setDefaultUser(String defaultUser) {
        this.defaultUser = defaultUser;
    }

    public String getStatementSeparator() {
        // Null becomes an empty string so the separator can be appended without checks.
        return statementSeparator == null ? "" : statementSeparator;
    }

    public void setStatementSeparator(String statementSeparator) {
        this.statementSeparator = statementSeparator;
    }

    public Boolean getPrimaryKeyIsIndex() {
        // Passes the possibly null field and a fallback of false to ClientUtil.safeBool.
        return ClientUtil.safeBool(this.primaryKeyIsIndex, false);
    }

    public Boolean getHideInConnectionList() {
        return ClientUtil.safeBool(hideInConnectionList, false);
    }

    public void setHideInConnectionList(Boolean hideInConnectionList) {
        this.hideInConnectionList = hideInConnectionList;
    }

    @Override
    public int compareTo(DialectConfig obj) {
        // Primary key: dialect name, compared case-sensitively and throwing if either name is
        // null; ties fall to the version comparison.
        int res = this.dialectName.compareTo(obj.dialectName);
        if (res == 0) {
            // Two configs for the same dialect differ only by version here, so their order comes
            // from ClientUtil.safeCompare on the version strings.
            res = ClientUtil.safeCompare(dialectVersion, obj.getDialectVersion());
        }
        return res;
    }

    public String getPreStatement() {
        // Like the separator getter, these turn a null pre- or post-statement into an empty
        // string.
        return preStatement == null ? "" : preStatement;
    }
    public String getPostStatement() {
        return postStatement == null ? "" : postStatement;
    }
    
    public Boolean getMultiStatementSupport() {
        // Null reads as FALSE here and in getDisableForeignKeyChecks.
        return multiStatementSupport == null ? Boolean.FALSE : multiStatementSupport;
    }

    public void setMultiStatementSupport(Boolean multiStatementSupport) {
        this.multiStatementSupport = multiStatementSupport;
    }

    public Boolean getDisableForeignKeyChecks() {
        return this.disableForeignKeyChecks == null ? Boolean.FALSE : this.disableForeignKeyChecks;
    }

    public void setDisableForeignKeyChecks(Boolean disableForeignKeyChecks) {
        this.disableForeignKeyChecks = disableForeignKeyChecks;
    }

    public String getCreateDDL() {
        // Empty string when no create statement is configured, matching the other statement
        // getters.
        return createDDL == null ? "" : createDDL;
    }
}
