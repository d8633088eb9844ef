/*
 * Sets up the shared XStream mapping that persists the application's objects as XML. Construction
 * first runs the base storage constructor, which creates the process-wide XStream instance and
 * prepares the file's directory. It then registers short element names for configuration,
 * metamodel, JPA, diagram and task classes, and adds four converters. Because the XStream instance
 * is static, these names and converters apply to every ObjectStorage in the process once any
 * DomainObjectStorage has been built. Files saved after that point use the short names as element
 * names.
 */
package com.ixdezo.persistence;

import com.ixdezo.domain.Model;
import com.ixdezo.domain.annotations.JPAAnnotationContainer;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.config.GenericConfigMap;
import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.config.PrintDiagramSettings;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.Source;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.domain.config.SourceEA;
import com.ixdezo.domain.config.SourceScript;
import com.ixdezo.domain.config.SourceTask;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.domain.config.SourceXMI;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ArgumentInfo;
import com.ixdezo.domain.metamodel.CollationInfo;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.DiffInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.InterfaceInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.MethodInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.StoredProcedureInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.domain.task.Step;
import com.ixdezo.domain.task.StepGroup;
import com.ixdezo.domain.task.Task;
import com.ixdezo.domain.task.TaskPlugin;
import com.ixdezo.domain.task.TaskPluginProperty;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Drawable;
import com.ixdezo.gui.modelling.diagram.Entity;
import com.ixdezo.gui.modelling.diagram.Folder;
import com.ixdezo.gui.modelling.diagram.Interface;
import com.ixdezo.gui.modelling.diagram.Joint;
import com.ixdezo.gui.modelling.diagram.Label;
import com.ixdezo.gui.modelling.diagram.Note;
import com.ixdezo.gui.modelling.diagram.Relation;
import com.ixdezo.gui.modelling.diagram.Stylable;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.plugins.jpa.JPAModelInfo;

public class DomainObjectStorage extends ObjectStorage {

	/**
	 * Aliases must be registered before load or save is called, because XStream resolves element
	 * names to classes through them. A file saved under one of these names can no longer be read
	 * if its alias is renamed or removed here.
	 */
	public DomainObjectStorage(String filename) throws Exception {
		super(filename);
		// Each Source subtype gets its own alias, so the XML written for a concrete source names
		// that subtype instead of its package-qualified class name.
		addAlias("source",Source.class);
		addAlias("dbsource",SourceDatabase.class);
		addAlias("easource",SourceEA.class);
		addAlias("xmisource",SourceXMI.class);
		addAlias("scriptsource",SourceScript.class);
		addAlias("tasksource",SourceTask.class);
		addAlias("visualmodelsource",SourceVisualModel.class);
		addAlias("project", Project.class);
		addAlias("globalsettings",GlobalSettings.class);
		addAlias("printsettings",PrintDiagramSettings.class);
		addAlias("configmap",GenericConfigMap.class);
		addAlias("dialectconfig",DialectConfig.class);
		addAlias("datatype",DataType.class);
		addAlias("dbconnection",DatabaseConnectionDefinition.class);
		// Metamodel classes that describe tables, columns, keys, indexes, procedures, triggers,
		// interfaces, methods and arguments.
		addAlias("model", Model.class);
		addAlias("column", ColumnInfo.class);
		addAlias("fkey", ForeignKeyInfo.class);
		addAlias("index", IndexInfo.class);
		addAlias("metainfo", MetaInfo.class);
		addAlias("objectinfo",ObjectInfo.class);
		addAlias("proc",StoredProcedureInfo.class);
		addAlias("table",TableInfo.class);
		addAlias("trigger",TriggerInfo.class);
		addAlias("diff",DiffInfo.class);
		addAlias("collation",CollationInfo.class);
		addAlias("interface",InterfaceInfo.class);
		addAlias("method",MethodInfo.class);
		addAlias("arg",ArgumentInfo.class);
		// JPA-specific types, including the annotation container that JPADialect creates.
		addAlias("annotationcontainer",JPAAnnotationContainer.class);
		addAlias("jpamodel",JPAModelInfo.class);
		// Diagram classes from the GUI layer are persisted too. The vis prefix keeps their names
		// distinct from the metamodel aliases; for example, Interface and InterfaceInfo would
		// otherwise both claim interface.
		addAlias("visfolder", Folder.class);
		addAlias("visdiagram", Diagram.class);
		addAlias("visdrawable", Drawable.class);
		addAlias("visjoint", Joint.class);
		addAlias("visnote", Note.class);
		addAlias("vislabel",Label.class);
		addAlias("visrel",Relation.class);
		addAlias("visentity",Entity.class);
		addAlias("vismodel",VisualModel.class);
		addAlias("visstylable",Stylable.class);
		addAlias("visinterface",Interface.class);
		addAlias("task",Task.class);
		addAlias("step",Step.class);
		addAlias("stepgroup",StepGroup.class);
		addAlias("plugin",TaskPlugin.class);
		addAlias("property",TaskPluginProperty.class);
		// These converters go on the same shared instance as the aliases, so they also apply to
		// plain ObjectStorage objects.
		xstream.registerConverter(new ConvImage());
		xstream.registerConverter(new ConvColor());
		xstream.registerConverter(new ConvFont());
		xstream.registerConverter(new ConvText());
	}

}
