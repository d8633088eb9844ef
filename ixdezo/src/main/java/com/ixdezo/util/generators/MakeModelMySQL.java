package com.ixdezo.util.generators;

import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.analyzers.db.DatabaseAnalyzer;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.modelling.ModellingConstants;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Entity;
import com.ixdezo.gui.modelling.diagram.Folder;
import com.ixdezo.gui.modelling.diagram.Joint;
import com.ixdezo.gui.modelling.diagram.Relation;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.persistence.DomainObjectStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Analyzes one MySQL database, saves the result as a model file, then saves a visual model with
 * one laid-out diagram of it.
 */
public class MakeModelMySQL implements ModellingConstants {
    public static void main(String[] params) throws Exception {
        DomainObjectStorage ms = new DomainObjectStorage("test-mysql.model");
        
        // Create configuration and analyze database
        DatabaseConnectionDefinition db = new DatabaseConnectionDefinition();
        db.setDialectName("MySQL");
        db.setServer("localhost");
        db.setPort("3306");
        db.setDatabaseName("sample_db");
        db.setUser("root");
        db.setPassword("<PASSWORD>");
        DatabaseAnalyzer dbAnalyzer = new DatabaseAnalyzer(db, null);
        MetadataQuery query = new MetadataQuery();
        Model model = dbAnalyzer.analyze(query);
        // Set before the save below, so the stored model carries the connection's dialect.
        model.setDialectName(db.getDialectName());
        // Save
        ms.save(model);
        
        // Create a VisualModel
        VisualModel visualModel = new VisualModel("Test MySQL");
        visualModel.setFormatVersion(MODEL_FORMAT_VERSION);
        // Set folder to draw diagrams onto
        Folder sampleFolder = new Folder("Model");
        visualModel.getRootFolders().add(sampleFolder);
        // The diagram gets its folder in the constructor and is still added to the folder's list
        // on the next line.
        Diagram sampleDiagram = new Diagram(sampleFolder, "Default Diagram");
        sampleFolder.getDiagrams().add(sampleDiagram);
        // Connect VisualModel with Model
        visualModel.setMetaModel(model);
        
        // Now we need to layout objects onto diagram, edges and nodes
        // Get objects
        Collection<ObjectInfo> objs = model.getObjects();
        // Draw layout - first step is drawing nodes for tables and views
        HashMap<ObjectInfo, Entity> entityMap = new HashMap<>();
        // Every entity must exist before the foreign-key pass, which looks up both ends of each
        // relation in entityMap.
        for (ObjectInfo info : objs) {
        	if (!(info.isTable() || info.isView()))
        		continue;
        	Entity entity = new Entity();
        	// Connect Entity to ObjectIndfo (TabelInfo or ViewInfo)
        	entity.setUserData(info);
        	// Put this entity to the map
        	entityMap.put(info, entity);
        	// Add entity to a diagram
        	sampleDiagram.getDrawables().add(entity);
        }
        // Draw layout - second step is drawing edges for foreign keys
        for (ObjectInfo info : objs) {
        	// Foreign keys are read from tables only; the cast below relies on this check.
        	if (!info.isTable())
        		continue;
        	ArrayList<ForeignKeyInfo> fkeys = ((TableInfo) info).getFkeys();
        	for (ForeignKeyInfo fk : fkeys) {
        		// Ends are matched by the ObjectInfo the foreign key references, through its
        		// equals and hashCode.
        		Entity src = entityMap.get(fk.getSource());
        		Entity dst = entityMap.get(fk.getTarget());
        		Relation rel = new Relation(new Joint(src, RIGHT), new Joint(dst, LEFT));
        		rel.setUserData(fk);
        		sampleDiagram.getDrawables().add(rel);
        	}
        }
        
        // Run autolayout on a diagram
        sampleDiagram.autoLayout(LAYOUT_STACKED);
        
        // Create and save VisualModel
        DomainObjectStorage vstore = new DomainObjectStorage("test-mysql.visualmodel");
        // Saved after autoLayout, so whatever the layout set on the drawables is stored.
        vstore.save(visualModel);
    }
}
