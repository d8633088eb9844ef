/*
 * Models one database connection used by a channel: driver, URL, user and password, schema pattern
 * and fetch size. It also keeps boxed flags for cycles, fail-fast, DDL verification, verbose SQL,
 * delete checks and lowercase table names. owningChannel ties it to a channel by name as a string,
 * not by reference. Each accessor stores or returns the reference as given, so both table lists
 * are shared with whoever passes or fetches them.
 */
package calrarix.keyreplicator.services.domainmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection settings and options for a database, with two table lists: tables, which grows
 * through addTable, and availableTables; each is replaced whole by its setter.
 */
public class Database extends DomainObject implements Serializable
{
   /**
    * Channel name kept as text, so it does not follow a later rename of the Channel object.
    */
   private String owningChannel;
   
   private String driver;

   private String url;

   private String user;

   private String password;

   private String schemaPattern;

   private Boolean allowCycles;

   private Boolean failfast;

   /**
    * Boxed and null until set; no bounds are applied here, so the code reading it decides what
    * null or zero means.
    */
   private Integer fetchSize;

   private Boolean verifyDDL;

   /**
    * Stored apart from verifyDDL; neither setter touches the other flag.
    */
   private Boolean verifyDDLLenient;

   private Boolean verboseSQL;

   private Boolean checkDeletes;
   /**
    * Independent of checkDeletes; both start null and are set separately.
    */
   private Boolean checkDeletesSkipRows;

   private Boolean lowercaseTableNames;

   /**
    * Starts as an empty list so addTable works on a freshly built object.
    */
   private List<Table> tables = new ArrayList<Table>();

   /**
    * Also starts empty; getAvailableTables returns this same list.
    */
   private List<Table> availableTables = new ArrayList<Table>();

   /**
    * Replaces the list reference, so later changes to the passed list show through
    * getAvailableTables.
    */
   public void setAvailableTables(List<Table> availableTables)
   {
      this.availableTables = availableTables;
   }

   public String getDriver()
   {
      return driver;
   }

   public void setDriver(String driver)
   {
      this.driver = driver;
   }

   public String getUrl()
   {
      return url;
   }

   public void setUrl(String url)
   {
      this.url = url;
   }

   public String getUser()
   {
      return user;
   }

   public void setUser(String user)
   {
      this.user = user;
   }

   public String getPassword()
   {
      return password;
   }

   public void setPassword(String password)
   {
      this.password = password;
   }

   public Boolean isAllowCycles()
   {
      return allowCycles;
   }

   public void setAllowCycles(Boolean allowCycles)
   {
      this.allowCycles = allowCycles;
   }

   public Boolean isFailfast()
   {
      return failfast;
   }

   public void setFailfast(Boolean failfast)
   {
      this.failfast = failfast;
   }

   public Integer getFetchSize()
   {
      return fetchSize;
   }

   public void setFetchSize(Integer fetchSize)
   {
      this.fetchSize = fetchSize;
   }

   /**
    * Appends to whichever list tables holds at this moment, with no duplicate check, so the same
    * Table added twice appears twice.
    */
   public void addTable(final Table table)
   {
      tables.add(table);
   }

   public Boolean isVerifyDDL()
   {
      return verifyDDL;
   }

   public void setVerifyDDL(Boolean verifyDDL)
   {
      this.verifyDDL = verifyDDL;
   }

   public Boolean isVerifyDDLLenient()
   {
      return verifyDDLLenient;
   }

   public void setVerifyDDLLenient(Boolean verifyDDLLenient)
   {
      this.verifyDDLLenient = verifyDDLLenient;
   }

   public String getOwningChannel()
   {
      return owningChannel;
   }

   public void setOwningChannel(String owningChannel)
   {
      this.owningChannel = owningChannel;
   }

   /**
    * Returns the live list, through which tables are removed.
    */
   public List<Table> getTables()
   {
      return tables;
   }

   /**
    * Swaps the list reference; tables added earlier through addTable stay in the old list and are
    * not carried over.
    */
   public void setTables(List<Table> tables)
   {
      this.tables = tables;
   }

   public List<Table> getAvailableTables()
   {
      return availableTables;
   }

   public String getSchemaPattern()
   {
      return schemaPattern;
   }

   public void setSchemaPattern(String schemaPattern)
   {
      this.schemaPattern = schemaPattern;
   }

   public Boolean isVerboseSQL()
   {
      return verboseSQL;
   }

   public void setVerboseSQL(Boolean verboseSQL)
   {
      this.verboseSQL = verboseSQL;
   }

   public Boolean isCheckDeletes()
   {
      return checkDeletes;
   }

   public void setCheckDeletes(Boolean checkDeletes)
   {
      this.checkDeletes = checkDeletes;
   }

   public Boolean isCheckDeletesSkipRows()
   {
      return checkDeletesSkipRows;
   }

   public void setCheckDeletesSkipRows(Boolean checkDeletesSkipRows)
   {
      this.checkDeletesSkipRows = checkDeletesSkipRows;
   }

   public Boolean isLowercaseTableNames()
   {
      return lowercaseTableNames;
   }

   public void setLowercaseTableNames(Boolean lowercaseTableNames)
   {
      this.lowercaseTableNames = lowercaseTableNames;
   }
}
