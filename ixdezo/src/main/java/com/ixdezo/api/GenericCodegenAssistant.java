/*
 * Helper handed to generation templates and scripts. It collects per-class properties to emit
 * accessor code, and answers annotation, relation and ID-column questions from the model. It also
 * does file and directory work rooted at the project content directory. startClass must run before
 * addProperty, because it creates the list that addProperty appends to and getGettersAndSetters
 * reads. Relative paths are joined to the project content directory. Reads and writes use the
 * charset last passed to setCharset.
 */
package com.ixdezo.api;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.plugins.jpa.JPAModelInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/** Common support class for all dialects. */
public class GenericCodegenAssistant implements IGeneratorAPI
{
  /**
   * Supplies the content directory that relative paths are resolved against.
   */
  private Project project;
  /**
   * Searched by getInverseRelations and consulted for the default ID field in isIdField.
   */
  private Model metaModel;
  /**
   * Defaults to the JVM's default charset until setCharset replaces it.
   */
  private Charset charset = Charset.defaultCharset();
  private Dialect dialect;
  /** Set by startClass(). */
  private List<Property> props;

  public GenericCodegenAssistant(Dialect dialect, Project project, Model metaModel)
  {
    this.dialect = dialect;
    this.metaModel = metaModel;
    this.project = project;
  }

  /**
   * Replaces the list rather than clearing it, so earlier classes' properties are dropped. Until
   * this runs, addProperty has no list to add to.
   */
  public void startClass()
  {
    props = new ArrayList<Property>();
  }

  public String packageToDirectory(String packageName)
  {
    // The dot is escaped because replaceAll takes a regex, so "com.example.test" becomes
    // "com/example/test" rather than all slashes.
    return packageName.replaceAll("\\.", "/");
  }

  public Property addProperty(String name, String type)
  {
    Property prop = new Property(name, type);
    props.add(prop);
    return prop;
  }

  /**
   * Each property contributes its getter, a newline, its setter and a newline, in the order added.
   * With no startClass call, props is null and the result is the empty string.
   */
  public String getGettersAndSetters()
  {
    StringBuffer buf = new StringBuffer();

    if (props != null)
    {
      for (Property prop : props)
      {
        buf.append(prop.getGetterDefinition());
        buf.append("\n");
        buf.append(prop.getSetterDefinition());
        buf.append("\n");
      }
    }

    return buf.toString();
  }

  public void setCharset(String name)
  {
    // Charset.forName throws for an unknown or illegal name, leaving the previous charset in
    // place.
    charset = Charset.forName(name);
  }

  public String getJavaType(ColumnInfo col)
  {
    return dialect.getJavaTypeString(col);
  }

  /**
   * A null object or null annotation holder counts as having none.
   */
  public boolean hasAnnotations(MetaInfo obj)
  {
    if (obj != null)
    {
      if (obj.getAnnotations() != null && !obj.getAnnotations().isEmpty())
        return true;
    }

    return false;
  }

  public boolean hasAnnotation(MetaInfo obj, String annotation)
  {
    if (obj != null)
    {
      if (obj.getAnnotations() != null && obj.getAnnotations().hasAnnotation(annotation))
        return true;
    }

    return false;
  }

  public boolean hasRelationAnnotation(MetaInfo obj)
  {
    if (obj != null)
    {
      if (obj.getAnnotations() != null && (obj.getAnnotations().hasAnnotation("OneToOne") || obj.getAnnotations().hasAnnotation("OneToMany") || obj.getAnnotations().hasAnnotation("ManyToOne") || obj.getAnnotations().hasAnnotation("ManyToMany")))
        return true;
    }

    return false;
  }

  public boolean isRelationAnnotation(String annotation)
  {
    // Matching ignores case, so "onetomany" counts, and null gives false.
    if (annotation != null && (annotation.equalsIgnoreCase("OneToOne") || annotation.equalsIgnoreCase("OneToMany") || annotation.equalsIgnoreCase("ManyToOne") || annotation.equalsIgnoreCase("ManyToMany")))
      return true;

    return false;
  }

  /** Get the relations that from this side to some other side */
  public List<ForeignKeyInfo> getRelations(TableInfo entity)
  {
    // Copies the entity's foreign-key collection, so callers can change the returned list without
    // touching the entity.
    ArrayList<ForeignKeyInfo> rels = new ArrayList<ForeignKeyInfo>(entity.getFkeys());
    return rels;
  }

  /** Get the relations that go from the other side to this side */
  public List<ForeignKeyInfo> getInverseRelations(TableInfo entity)
  {
    ArrayList<ForeignKeyInfo> rels = new ArrayList<ForeignKeyInfo>();
    Collection<ObjectInfo> entities = metaModel.getObjectsByKind(TableInfo.class);

    for (ObjectInfo info : entities)
    {
      if (info.isTable())
      {
        TableInfo tbl = (TableInfo)info;

        for (ForeignKeyInfo fk : tbl.getFkeys())
        {
          // Only bidirectional keys qualify, and targets are matched by unique ID rather than by
          // reference. A bidirectional key on the entity pointing at itself is included too.
          if (fk.isBidirectional() && fk.getTarget().getUniqueID().equals(entity.getUniqueID()))
          {
            rels.add(fk);
          }
        }
      }
    }

    return rels;
  }

  /**
   * Checks in order: actual primary-key membership, then an "Id" annotation, then the model's
   * default ID field. The default ID field is used only when the plugin data is JPAModelInfo. For
   * example, with default "id", a non-key column named "ID" returns true.
   */
  public boolean isIdField(ColumnInfo col)
  {
    // Check for annotation or actual PK membership first
    boolean res = col.isPrimaryKeyColumn();
    if (!res && col.getAnnotations() != null && !col.getAnnotations().isEmpty())
      res = col.getAnnotations().hasAnnotation("Id");
    // Only if that fails take the default ID out of the model info into account
    if (!res)
    {
      if (metaModel.getPluginData() instanceof JPAModelInfo)
      {
        JPAModelInfo modelInfo = (JPAModelInfo)metaModel.getPluginData();

        String idField = modelInfo.getDefaultIdField();

        if (idField != null)
        {
          res = col.getName().equalsIgnoreCase(idField);
        }
      }
    }

    return res;
  }

  /**
   * A relative dir is taken under the project content directory before checking existence.
   */
  public boolean pathExists(String dir)
  {
    // Build path to project content directory, if this is a sub-path
    if (!new File(dir).isAbsolute())
      dir = project.getContentDirectory() + File.separator + dir;

    return new File(dir).exists();
  }

  public void createDirectory(String dir)
  {
    // Build path to project content directory, if this is a sub-path
    if (!new File(dir).isAbsolute())
      dir = project.getContentDirectory() + File.separator + dir;

    // Create directory and any intermediate ones
    new File(dir).mkdirs();
  }

  public boolean deleteDirectory(String dir, boolean silent)
  {
    dir = getAbsolutePath(dir);
    boolean ok = true;

    // A declined confirmation returns false without deleting anything.
    if (!silent)
      ok = SWT.YES == MessageDialog.showYesNo("Delete directory", "Confirm deletion", "A script has requested to delete the directory " + dir + ". Would you like to accept this?", MessageDialog.MESSAGETYPE_WARNING);

    if (ok)
    {
      // A failed attempt waits one second before the next. The third consecutive failure is
      // rethrown as APIException carrying the IOException as cause.
      int maxTries = 3;
      for (int i = 0; i < maxTries; i++)
      {
        try // BEGIN TRY
        {
          FileUtils.deleteDirectory(new File(dir));
        }
        catch (IOException ex)
        {
          if ((i + 1) == maxTries)
            throw new APIException("Could not delete directory " + dir, ex);

          try // SWALLOW
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException ignore)
          {
          }
          continue;
        } // END TRY
      }
    }

    return ok;
  }

  public void copyDirectory(String source, String destination)
  {
    try // BEGIN TRY
    {
      FileUtils.copyDirectory(new File(getAbsolutePath(source)), new File(getAbsolutePath(destination)));
    }
    catch (IOException ex)
    {
      throw new APIException("Could not copy directory " + source + " to " + destination + ": " + ex.getMessage());
    }
  }

  /**
   * Paths starting with "/" or "\" are returned unchanged even where File.isAbsolute is false, as
   * with "\out" on Windows. Other relative paths are joined to the content directory and made
   * absolute.
   */
  public String getAbsolutePath(String source)
  {
    if (!(source.startsWith("/") || source.startsWith("\\") || new File(source).isAbsolute()))
      source = new File(project.getContentDirectory() + File.separator + source).getAbsolutePath();

    return source;
  }

  public void writeFile(String path, String content)
  {
    try // BEGIN TRY
    {
      // Writes with the current charset field, so setCharset must be called beforehand for a
      // non-default encoding.
      FileUtils.write(new File(getAbsolutePath(path)), content, charset);
    }
    catch (IOException ex)
    {
      // Only the IOException's message is kept in the APIException, not the exception itself.
      throw new APIException("Could not write to file " + getAbsolutePath(path) + ": " + ex.getMessage());
    }
  }

  public String readFile(String path)
  {
    String res = null;

    try // BEGIN TRY
    {
      res = FileUtils.readFileToString(new File(getAbsolutePath(path)), charset);
    }
    catch (IOException ex)
    {
      throw new APIException("Could not read from file " + getAbsolutePath(path) + ": " + ex.getMessage());
    }

    return res;
  }

  public String requestOutputFile(String heading, String ext)
  {
    FileDialog dlg = new FileDialog(Application.getInstance().getShell(), SWT.SAVE);

    // For ext "java" the filters are "*.java" and "*.*".
    dlg.setFilterExtensions(new String[] {"*." + ext, "*.*"});
    dlg.setText(heading);
    // Makes the dialog ask for confirmation before returning an existing file.
    dlg.setOverwrite(true);

    // SWT returns null when the user cancels the dialog.
    return dlg.open();
  }

}
