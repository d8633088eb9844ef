package com.ixdezo.api;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.InterfaceInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.UIExceptionHandler;

import java.io.File;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.stringtemplate.v4.AttributeRenderer;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupDir;
import org.stringtemplate.v4.STGroupFile;

/** Default template engine implementation. */
public class DefaultTemplateEngine implements ITemplateEngine
{
  private STGroup group;
  private IModelAPI api;

  public DefaultTemplateEngine(IModelAPI api)
  {
   this.api = api;
  }

  /**
   * Registered for every String attribute, but only the format "JPAToJavaTypeRenderer" (in any
   * case) maps the text through the dialect. Every other string renders unchanged.
   */
  class JPAToJavaTypeRenderer implements AttributeRenderer
  {
    private Dialect dialect;

    JPAToJavaTypeRenderer(Dialect dialect)
    {
      this.dialect = dialect;
    }

    @Override
    public String toString(Object obj, String formatString, Locale locale)
    {
      String text = obj.toString();

      if (formatString != null)
      {
        if (formatString.equalsIgnoreCase("JPAToJavaTypeRenderer"))
          text = dialect.getJavaTypeString(text);
      }

      // In case we didn't return anything
      if (text == null)
        text = obj.toString();

      return text;
    }
  }

  /**
  * Prefix a package name with the root package, if one is set.
  */
  private String prependRootPackage(String rootPackage, String pck)
  {
    // A null or empty root leaves pck as it is. For example, "com.acme" and "model" give
    // "com.acme.model".
    if (rootPackage != null && rootPackage.length() > 0)
    {
      pck = rootPackage + "." + pck;
    }
    return pck;
  }

  /**
   * Resolves the model's dialect and loads the template group. Only an existing absolute path is used as given. A
   * relative path, even one that exists, is looked up under scripting/templates, either as a single .stg group file
   * or as a directory of templates.
   */
  private Dialect loadTemplates(Model metaModel, String template) throws Exception
  {
    DialectConfig config = Application.getInstance().getServices().getDialectConfig(metaModel.getDialectName(), metaModel.getDialectVersion());
    Dialect dialect = Dialect.getDialect(config);

    File templateFile = new File(template);

    // If we've been given a full path to a file, we're good; otherwise use the file in the global library
    if (templateFile.exists() && templateFile.isAbsolute())
      group = new STGroupFile(template);
    else
    if (template.endsWith(".stg"))
      group = new STGroupFile(ClientUtil.getBasedir() + "/scripting/templates/" + template);
    else
      group = new STGroupDir(ClientUtil.getBasedir() + "/scripting/templates");

    // Register the type renderer for the target dialect, so that $JPA.typeOf(...)->JPAToJavaTypeRenderer()$ will do the
    // right thing
    group.registerRenderer(String.class, new JPAToJavaTypeRenderer(dialect));
    return dialect;
  }

  /**
   * The set of all packages which were imported by the diagram, "root-package adjusted". The package of each rendered
   * object is removed from it in turn, so the accumulated total is the list of imports each class includes.
   */
  private Set<String> getImportedPackages(Model metaModel, String rootPackage)
  {
    Set<String> importedPackages = new TreeSet<String>();
    metaModel.getPackageNames().stream().forEach(impPackage -> { importedPackages.add(prependRootPackage(rootPackage, impPackage)); });
    return importedPackages;
  }

  @Override
  public void applyToInterfaces(Model metaModel, String template, ITemplateResultHandler handler)
  {
    try // BEGIN CATCH
    {
      Dialect dialect = loadTemplates(metaModel, template);

      Collection<ObjectInfo> interfaces = metaModel.getObjectsByKind("interface");

      String rootPackage = ClientUtil.safeString((String) api.getTaskExecutor().getProperties().get("javagen.rootpackage"));
      Set<String> importedPackages = getImportedPackages(metaModel, rootPackage);

      // Project into collection, one invocation per interface
      interfaces.stream().forEach(info ->
      {
        // The cast assumes every object of kind "interface" is an InterfaceInfo. If one is not,
        // the catch below ends the whole run.
        InterfaceInfo iface = (InterfaceInfo)info;

        String pckName = iface.getAnnotations().getPackageName();
        // An interface with no package of its own goes into the root package itself.
        if (pckName == null || pckName.length() == 0)
          pckName = rootPackage;
        else
          pckName = prependRootPackage(rootPackage, pckName);

        // Guard; this removes the imported package name for the current object, if present (which also prepends the
        // rootPackage)
        importedPackages.remove(pckName);

        // The template group must define interfaceTemplate. Each interface gets a fresh instance,
        // so attributes do not carry over between interfaces.
        ST st = group.getInstanceOf("interfaceTemplate");
        st.add("dialect", dialect);
        st.add("methods", iface.getMethods());
        st.add("interfaceName", iface.getName());
        st.add("packageName", pckName);
        st.add("importedPackages", importedPackages);
        String result = st.render();

        // With no handler, the rendered text is dropped.
        if (handler != null)
          handler.onTemplateResult(iface, result);
      });

      return;
    }
    catch (Exception ex)
    {
      // A failure is shown to the user, not rethrown, and interfaces after the failing one are not
      // rendered.
      UIExceptionHandler.showException(ex);
    }

    return;
  }

  @Override
  public void applyToEntities(Model metaModel, String template, ITemplateResultHandler handler)
  {
    try // BEGIN CATCH
    {
      Dialect dialect = loadTemplates(metaModel, template);

      Collection<ObjectInfo> entities = metaModel.getObjectsByKind(MetaInfo.KIND_TABLE);

      String rootPackage = ClientUtil.safeString((String) api.getTaskExecutor().getProperties().get("javagen.rootpackage"));
      Set<String> importedPackages = getImportedPackages(metaModel, rootPackage);

      // Project into collection, one invocation per entity
      entities.stream().forEach(info ->
      {
        TableInfo entity = (TableInfo)info;

        // An entity without annotations or package goes into the root package itself.
        String pckName = entity.getAnnotations() != null ? entity.getAnnotations().getPackageName() : null;
        if (pckName == null || pckName.length() == 0)
          pckName = rootPackage;
        else
          pckName = prependRootPackage(rootPackage, pckName);

        importedPackages.remove(pckName);

        // The template group must define entityTemplate.
        ST st = group.getInstanceOf("entityTemplate");
        st.add("dialect", dialect);
        st.add("columns", entity.getColumns());
        st.add("entityName", entity.getName());
        st.add("packageName", pckName);
        st.add("importedPackages", importedPackages);
        String result = st.render();

        if (handler != null)
          handler.onTemplateResult(entity, result);
      });

      return;
    }
    catch (Exception ex)
    {
      UIExceptionHandler.showException(ex);
    }

    return;
  }

}
