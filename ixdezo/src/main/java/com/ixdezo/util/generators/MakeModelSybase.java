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
 * Analyzes one Sybase ASE database, saves the model, builds one diagram over it, lays it out and
 * saves the visual model.
 */
public class MakeModelSybase implements ModellingConstants {
    public static void main(String[] params) throws Exception {
        DomainObjectStorage ms = new DomainObjectStorage("demo-sybase-ase.model");
        
        // Create configuration and analyze database
        DatabaseConnectionDefinition db = new DatabaseConnectionDefinition();
        db.setDialectName("Sybase");
        db.setServer("192.168.50.11");
        db.setPort("5000");
        db.setDatabaseName("DSP");
        db.setUser("sa");
        db.setPassword("<PASSWORD>");
        DatabaseAnalyzer dbAnalyzer = new DatabaseAnalyzer(db, null);
        MetadataQuery query = new MetadataQuery();
        Model model = dbAnalyzer.analyze(query);
        // Set before the save below, so the stored model carries the connection's dialect.
        model.setDialectName(db.getDialectName());
        // Save
        ms.save(model);
        
        // Create a VisualModel
        VisualModel visualModel = new VisualModel("Test Sybase ASE");
        visualModel.setFormatVersion(MODEL_FORMAT_VERSION);
        // Set folder to draw diagrams onto
        Folder sampleFolder = new Folder("Sample Folder");
        visualModel.getRootFolders().add(sampleFolder);
        // The diagram knows its folder from the constructor and is also listed in the folder's
        // diagrams.
        Diagram sampleDiagram = new Diagram(sampleFolder, "Sample Diagram");
        sampleFolder.getDiagrams().add(sampleDiagram);
        // Connect VisualModel with Model
        visualModel.setMetaModel(model);
        
        // Now we need to layout objects onto diagram, edges and nodes
        // Get objects
        Collection<ObjectInfo> objs = model.getObjects();        
        // Draw layout - first step is drawing nodes for tables and views
        HashMap<ObjectInfo, Entity> entityMap = new HashMap<>();
        // First pass: one entity per table or view, kept in entityMap so the second pass can find
        // relation ends.
        for (ObjectInfo info : objs) {
        	if (!(info.isTable() || info.isView()))
        		continue;
        	Entity table = new Entity();
        	// Connect Entity to ObjectIndfo (TabelInfo or ViewInfo)
        	table.setUserData(info);
        	// Put this entity to the map
        	entityMap.put(info, table);
        	// Add entity to a diagram
        	sampleDiagram.getDrawables().add(table);
        }
        // Draw layout - second step is drawing edges for foreign keys
        for (ObjectInfo info : objs) {
        	// Views are skipped; only a TableInfo can be cast below to read its foreign keys.
        	if (!info.isTable())
        		continue;
        	ArrayList<ForeignKeyInfo> fkeys = ((TableInfo) info).getFkeys();
        	for (ForeignKeyInfo fk : fkeys) {
        		// Each end is found by the ObjectInfo the key names, so lookups depend on equals
        		// and hashCode matching objects from getObjects.
        		Entity src = entityMap.get(fk.getSource());
        		Entity dst = entityMap.get(fk.getTarget());
        		Relation rel = new Relation(new Joint(src, RIGHT), new Joint(dst, LEFT));
        		rel.setUserData(fk);
        		sampleDiagram.getDrawables().add(rel);
        	}
        }
        
        // Run autolayout on a diagram
        sampleDiagram.autoLayout(LAYOUT_GRID);
        
        // Create and save VisualModel
        DomainObjectStorage vstore = new DomainObjectStorage("demo-sybase-ase.visualmodel");
        // Written after autoLayout, so the stored diagram holds the layout result.
        vstore.save(visualModel);
    }
}
