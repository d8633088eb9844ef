/*
 * Builds visual models in three ways (empty, from a live database schema, or from an XMI model)
 * and saves each to a ".visualmodel" file in the project's content directory. Every path creates a
 * VisualModel stamped with MODEL_FORMAT_VERSION, attaches folders and diagrams, sets the
 * metamodel, then builds the file path and saves through DomainObjectStorage before returning the
 * model. The database path can fill its single default diagram with entities and foreign-key
 * relations. The XMI path mirrors the package tree as nested folders through recursion.
 */
package com.ixdezo.gui.modelling;

import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.analyzers.db.DatabaseAnalyzer;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.config.ImportDefinition;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.xmi.XmiClass;
import com.ixdezo.domain.xmi.XmiDiagram;
import com.ixdezo.domain.xmi.XmiDiagramElement;
import com.ixdezo.domain.xmi.XmiModel;
import com.ixdezo.domain.xmi.XmiPackage;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Drawable;
import com.ixdezo.gui.modelling.diagram.Entity;
import com.ixdezo.gui.modelling.diagram.Folder;
import com.ixdezo.gui.modelling.diagram.Interface;
import com.ixdezo.gui.modelling.diagram.Joint;
import com.ixdezo.gui.modelling.diagram.Relation;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.persistence.DomainObjectStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class VisualModelMaker implements ModellingConstants {

	/**
	 * Starts with an empty metamodel and one root folder holding a "Default Diagram". The model is
	 * returned only after a successful save; any save failure propagates as an exception.
	 */
	public VisualModel createModel(Project project, String dialect, String modelName) throws Exception {
		Model model = new Model(new LinkedHashMap<String, ObjectInfo>(), dialect);
		model.setDialectName(dialect);
		VisualModel visualModel = new VisualModel(modelName);
		visualModel.setFormatVersion(MODEL_FORMAT_VERSION);
		Folder rootFolder = new Folder(modelName);
		visualModel.getRootFolders().add(rootFolder);
		Diagram defaultDiagram = new Diagram(rootFolder, "Default Diagram");
		rootFolder.getDiagrams().add(defaultDiagram);
		visualModel.setMetaModel(model);
		// For example, content directory "/work/content" and model name "sales" give
		// "/work/content/sales.visualmodel".
		String path = project.getContentDirectory() + File.separator + modelName + ".visualmodel";
		visualModel.setPath(path);

		DomainObjectStorage vstore = new DomainObjectStorage(path);
		vstore.save(visualModel);
		return visualModel;
	}

	public VisualModel importModel(Project project, ImportDefinition def, boolean createDiagram) throws Exception {
		DatabaseConnectionDefinition db = def.getConnection();
		DatabaseAnalyzer dbAnalyzer = new DatabaseAnalyzer(db, null);
		MetadataQuery query = new MetadataQuery();
		query.setIncludeTables(def.isImportTables());
		// Foreign keys follow the tables flag because they are read from each TableInfo below.
		query.setIncludeForeignKeys(def.isImportTables());
		query.setIncludeProcedures(def.isImportProcedures());
		query.setIncludeTriggers(def.isImportTriggers());
		query.setIncludeViews(def.isImportViews());

		Model model = dbAnalyzer.analyze(query);
		// The dialect name comes from the connection definition, replacing whatever the analyzer
		// set.
		model.setDialectName(db.getDialectName());
		VisualModel visualModel = new VisualModel(def.getModelName());
		visualModel.setFormatVersion(MODEL_FORMAT_VERSION);
		Folder rootFolder = new Folder(def.getModelName());
		visualModel.getRootFolders().add(rootFolder);
		Diagram defaultDiagram = new Diagram(rootFolder, "Default Diagram");
		rootFolder.getDiagrams().add(defaultDiagram);
		visualModel.setMetaModel(model);

		if (createDiagram) {
			Collection<ObjectInfo> objs = model.getObjects();
			HashMap<ObjectInfo, Entity> entityMap = new HashMap<ObjectInfo, Entity>();
			// First pass: one entity per table or view, recorded in entityMap so the second pass
			// can find both ends of each foreign key.
			for (ObjectInfo info : objs) {
				if (info.isTable() || info.isView()) {
					Entity entity = new Entity();
					entity.setUserData(info);
					entityMap.put(info, entity);
					defaultDiagram.getDrawables().add(entity);
				}
			}
			// Second pass: only tables carry foreign keys, and each key becomes a relation between
			// the entities mapped for its source and target.
			for (ObjectInfo info : objs) {
				if (info.isTable()) {
					TableInfo tinfo = (TableInfo) info;
					ArrayList<ForeignKeyInfo> fkeys = tinfo.getFkeys();
					for (ForeignKeyInfo fk : fkeys) {
						Entity src = entityMap.get(fk.getSource());
						Entity dst = entityMap.get(fk.getTarget());
						Relation rel = new Relation(new Joint(src, (byte) 2), new Joint(dst, (byte) 1));
						rel.setUserData(fk);
						defaultDiagram.getDrawables().add(rel);
					}
				}
			}
			// Layout runs only after all entities and relations are in the diagram, so it arranges
			// the complete set.
			defaultDiagram.autoLayout(LAYOUT_STACKED);
		}
		String path = project.getContentDirectory() + File.separator + def.getModelName() + ".visualmodel";
		visualModel.setPath(path);

		DomainObjectStorage vstore = new DomainObjectStorage(path);
		vstore.save(visualModel);
		return visualModel;
	}

	/**
	 * The metamodel is supplied by the caller. Each top-level XMI package becomes a root folder,
	 * and the model takes the XMI model's name.
	 */
	public VisualModel importModel(Project project, XmiModel xmiModel, Model model) throws Exception {
		VisualModel visualModel = new VisualModel(xmiModel.getName());
		visualModel.setFormatVersion(MODEL_FORMAT_VERSION);
		for (XmiPackage pck : xmiModel.getChildPackages()) {
			Folder folder = new Folder(pck.getName());
			visualModel.getRootFolders().add(folder);
			addChildFolders(xmiModel, model, pck, folder);
		}
		visualModel.setMetaModel(model);

		String path = project.getContentDirectory() + File.separator + visualModel.getName() + ".visualmodel";
		visualModel.setPath(path);

		DomainObjectStorage vstore = new DomainObjectStorage(path);
		vstore.save(visualModel);
		return visualModel;
	}

	/**
	 * Depth-first recursion. Each call scans every diagram in the whole XMI model and keeps only
	 * those whose owning package is this exact package object (reference comparison).
	 */
	private void addChildFolders(XmiModel xmiModel, Model model, XmiPackage pck, Folder folder) {
		for (XmiDiagram xmiDiagram : xmiModel.getDiagrams()) {
			if (xmiDiagram.getOwningPackage() == pck) {
				Diagram diagram = new Diagram();
				diagram.setName(xmiDiagram.getName());
				folder.getDiagrams().add(diagram);
				diagram.setFolder(folder);

				for (XmiDiagramElement elem : xmiDiagram.getElements()) {
					Drawable drawable;
					// Each element is cast to XmiClass; interfaces become Interface drawables and
					// everything else becomes Entity.
					if (((XmiClass) elem.getElement()).isInterface()) {
						drawable = new Interface();
					} else {
						drawable = new Entity();
					}
					drawable.setPosition(elem.getLeft(), elem.getTop());
					// The lookup uses the lower-cased element name, so it only matches when the
					// objectsByName keys are lower case.
					ObjectInfo info = model.getObjectsByName().get(elem.getElement().getName().toLowerCase());
					drawable.setUserData(info);
					diagram.getDrawables().add(drawable);
				}

				Collection<ForeignKeyInfo> fkeys = model.getForeignKeys();
				Relation rel = null;
				for (ForeignKeyInfo fk : fkeys) {
					// A relation is added only if it is not already on the diagram and both its
					// ends appear there, so keys reaching outside this diagram are left out.
					if (diagram.findDrawable(fk) == null && diagram.findDrawable(fk.getSource()) != null && diagram.findDrawable(fk.getTarget()) != null) {
						rel = diagram.addRelation(fk);
					}
				}
				// Relations are positioned after all of them exist.
				diagram.positionRelations();

			}
		}
		// Subpackages are handled after this package's diagrams, each becoming a subfolder.
		for (XmiPackage child : pck.getChildPackages()) {
			Folder childFolder = new Folder(child.getName());
			folder.getSubFolders().add(childFolder);
			addChildFolders(xmiModel, model, child, childFolder);
		}
	}
}
