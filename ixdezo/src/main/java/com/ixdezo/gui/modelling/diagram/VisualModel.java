/*
 * Top-level object of a diagram document: it owns the root folders whose tree holds the diagrams,
 * a reference to the underlying domain Model, a file path and a format version. Model-wide
 * changes, such as swapping a TableInfo, deleting an entity or a relation, or adding a relation,
 * are passed on by walking the folder tree with a TreeIterator limited to Diagram objects and
 * calling the matching Diagram method from the callback. getDiagrams uses the same walk to collect
 * the diagrams themselves.
 */
package com.ixdezo.gui.modelling.diagram;

import com.ixdezo.domain.Model;
import com.ixdezo.domain.ModelObject;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.util.iterator.IteratorCallback;
import com.ixdezo.gui.util.iterator.TreeIterator;

import java.util.ArrayList;
import java.util.List;

/**
 * model level
 *
 */
public class VisualModel extends ModelObject {
    /**
     * Marked transient, so Java serialization skips it; it stays null until setPath is called.
     */
    private transient String path;
    /**
     * May be null; getFormatVersion treats null as version 1.
     */
    private Integer formatVersion;
    
    private Model metaModel;
    
    private ArrayList<Folder> rootFolders;
    
    public VisualModel() {
        super();
        this.name = "Untitled";
        this.rootFolders = new ArrayList<Folder>();
    }
    
    public VisualModel(String name) {
        super();
        this.name = name;
        this.rootFolders = new ArrayList<Folder>();
    }
    
    public VisualModel(String name, Model metaModel) {
        super();
        this.name = name;
        this.metaModel = metaModel;
        this.rootFolders = new ArrayList<Folder>();
    }
    
    /**
     * Returns the live list, so folders added or removed by callers change the model directly.
     */
    public ArrayList<Folder> getRootFolders() {
        return this.rootFolders;
    }
    
    public Model getMetaModel() {
        return metaModel;
    }
    
    public void setMetaModel(Model metaModel) {
        this.metaModel = metaModel;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Lazily stores 1 when the field is null, so a model whose version was never set reports 1
     * from then on.
     */
    public Integer getFormatVersion() {
        if (formatVersion == null) {
            formatVersion = 1;
        }
        return formatVersion;
    }

    public void setFormatVersion(Integer formatVersion) {
        this.formatVersion = formatVersion;
    }

    /**
     * Each diagram reached by the walk gets the same old and new TableInfo pair; the callback
     * returns true for every diagram.
     */
    public void replaceTableInfo(final TableInfo tinfoOld, final TableInfo tinfoNew) {
        new TreeIterator(false, getRootFolders(), Diagram.class, new IteratorCallback() {

            public boolean onItem(Object obj) {
                Diagram diagram = (Diagram)obj;
                diagram.replaceTableInfo(tinfoOld, tinfoNew);

                return true;
            }
        });
    }
    
    
    /**
     * Gathers the Drawables that each diagram's deleteEntity reports into a single list, in the
     * order the diagrams are visited.
     */
    public List<Drawable> removeFromDiagrams(final ObjectInfo objInfo) {
        final ArrayList<Drawable> removed = new ArrayList<Drawable>();
        new TreeIterator(false, getRootFolders(), Diagram.class, new IteratorCallback() {

            public boolean onItem(Object obj) {
                Diagram diagram = (Diagram)obj;
                removed.addAll(diagram.deleteEntity(objInfo));

                return true;
            }
        });
        return removed;
    }

    /**
     * Unlike the ObjectInfo overload, nothing removed is collected or returned.
     */
    public void removeFromDiagrams(final ForeignKeyInfo fk) {
        new TreeIterator(false, getRootFolders(), Diagram.class, new IteratorCallback() {

            public boolean onItem(Object obj) {
                Diagram diagram = (Diagram)obj;
                diagram.deleteRelation(fk);

                return true;
            }
        });
    }
    
    public void addRelation(final ForeignKeyInfo fk) {
        new TreeIterator(false, getRootFolders(), Diagram.class, new IteratorCallback() {

            public boolean onItem(Object obj) {
                Diagram diagram = (Diagram)obj;
                diagram.addRelation(fk);

                return true;
            }
        });
    }
    
    /**
     * Builds a new list on each call in visiting order, so changing the returned list does not
     * change the folders.
     */
    public List<Diagram> getDiagrams() {
        final ArrayList<Diagram> diagrams = new ArrayList<Diagram>();
        new TreeIterator(false, getRootFolders(), Diagram.class, new IteratorCallback() {

            public boolean onItem(Object obj) {
                diagrams.add((Diagram)obj);
                return true;
            }
        });
        
        return diagrams;
    }
}
