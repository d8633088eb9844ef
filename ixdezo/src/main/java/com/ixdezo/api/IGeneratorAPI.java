package com.ixdezo.api;

import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.TableInfo;

import java.util.List;

/**
 * Interface exported to templates and bsh scripts in the generation area, and all bsh scripts in the reverse engineering area.
 * Developers should use the delegating methods instead of this interface for forward-compatibility.
 */
public interface IGeneratorAPI
{
  // Generation support routines
  public String requestOutputFile(String heading, String ext);

  /** Derives the directory path for a package using proper logic, for example 'com.example.test' becomes 'com/example/test'. */
  public String packageToDirectory(String packageName);

  /**
   * Sets the charset used for read and write calls. Pass either a basic value, such as "UTF-8" or else a qualified one,
   * such as "ISO_8859_1".
   * @param name Name of charset to use for read() and write() calls.
   */
  public void setCharset(String name);

  /** Starts a new class, resetting all internal state. May override to store class state.
   * New entries are added using addProperty; once done, call getGettersAndSetters to retrieve all defined properties. */
  public void startClass();

  /**
   * Adds a new field with full declaration, getter and setter.
   * Types should be referenced by their bare class names; the caller is responsible for collecting imports
   * based on the types of all created properties, as well as any constants and other dependencies.
   * @param name The variable name of the field
   * @param type The full declaration of the field, such as 'Map<Long, Float>' or 'List<Order>'.
   * @return The created property
   */
  public Property addProperty(String name, String type);

  /**
   * Gets all property getters and setters for this class, called after all addProperty calls have been made.
   * @return Getter and setter definitions of all properties
   */
  public String getGettersAndSetters();

  /** Get the relations that from this side to some other side */
  public List<ForeignKeyInfo> getRelations(TableInfo entity);

  /** Get the relations that go from the other side to this side */
  public List<ForeignKeyInfo> getInverseRelations(TableInfo entity);

  /**
   * Returns the Java type name for the column's type, as mapped by the active dialect.
   */
  public String getJavaType(ColumnInfo col);

  /**
   * True if the column is a primary-key column or carries an Id annotation. A model-wide default
   * ID field name, matched ignoring case, may also count.
   */
  public boolean isIdField(ColumnInfo col);

  /**
   * Lower-level version of the API call, which requires the caller to set the charset
   * encoding explicitly. Ensure that the same charset has been set prior calling this routine,
   * using setCharset(), otherwise any generated content will not be represented properly.
   * @param path
   * @param content
   */
  public void writeFile(String path, String content);

  /**
   * Lower-level version of the API call, which requires the caller to set the charset
   * encoding explicitly. Ensure that the same charset has been set prior calling this routine,
   * using setCharset(), otherwise any content read will not be represented properly.
   * @param path
   * @return Content of the file
   */
  public String readFile(String path);

  /**
   * Returns an absolute path to the indicated file or directory if it is not absolute (and then returns unmodified result).
   * @param path Unmodified path to analyze
   * @return
   */
  public String getAbsolutePath(String path);

  /** Returns true if the given output directory exists, or false if it does not. */
  public boolean pathExists(String dir);

  /** Create the given output directory (may exist). */
  public void createDirectory(String dir);

  /** Delete the given out directory after confirmation (not asked if silent). */
  public boolean deleteDirectory(String dir, boolean silent);

  /**
   * Copy the contents of (and including) source directory to the destination directory.
   * @param source
   * @param destination
   */
  public void copyDirectory(String source, String destination);

  /**
   * Accepts any subclass of MetaInfo and returns true if running on one that returns a non-empty collection
   * to getAnnotations. May take lifecycle object or column.
   * @param obj Any subclass of MetaInfo, for which getAnnotations will be called.
   */
  public boolean hasAnnotations(MetaInfo obj);

  /**
   * Accepts any subclass of MetaInfo and returns true if running on one that has the given annotation.
   * @param obj Any subclass of MetaInfo, for which getAnnotations will be called.
   * @param annotation Any valid JPA annotation name.
   */
  public boolean hasAnnotation(MetaInfo obj, String annotation);

  /**
   * Accepts any subclass of MetaInfo and returns true if running on one that returns a non-empty collection
   * to getAnnotations, and the annotations contain any one of the relation annotations.
   * May take lifecycle object or column.
   * @param obj Any subclass of MetaInfo, for which getAnnotations will be called.
   */
  public boolean hasRelationAnnotation(MetaInfo obj);

  /** Accepts a JPA annotation and returns true if it is a JPA relation annotation. */
  public boolean isRelationAnnotation(String annotation);
}
