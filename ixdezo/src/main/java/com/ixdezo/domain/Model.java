package com.ixdezo.domain;

import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Meta data description of a database
 *
 */
public class Model extends ModelObject {
    private String dialectName;
    private String dialectVersion;
    private ModelObject pluginData;
    /**
     * Keys are object names in lower case, as used by addObject, renameObject and removeObject.
     * Insertion order is kept, so getObjects returns objects in the order they were added. The map
     * constructors and setObjectsByName take a map as given, so its keys must already be lower
     * case or those lookups will miss.
     */
    private LinkedHashMap<String, ObjectInfo> objects;

    public Model() {
        objects = new LinkedHashMap<>();
    }

    public Model(LinkedHashMap<String, ObjectInfo> objects, String dialectName) {
        this.dialectName = dialectName;
        this.objects = objects;
    }

    public Model(LinkedHashMap<String, ObjectInfo> objects) {
        this.objects = objects;
    }

    public ModelObject getPluginData() {
    	return pluginData;
    }
    
    public void setPluginData(ModelObject pluginData) {
    	this.pluginData = pluginData;
    }
    
    /**
     * Gets a set of packages contained in this model's entities
     * 
     * @return package names
     */
    public Set<String> getPackageNames() {
    	// The TreeSet sorts package names and drops duplicates. Objects without annotations or
    	// without a package name are skipped.
    	TreeSet<String> packages = new TreeSet<>();
    	
    	getObjects().forEach(info -> {
    		if (info.getAnnotations() != null && info.getAnnotations().getPackageName() != null) {
    			packages.add(info.getAnnotations().getPackageName());
    		}
    	});
    	
    	return packages;
    }
    
    /**
     * Is this model logical?
     * 
     * @return true if this model is JPA or logical
     */
	public boolean isLogicalModel() {
		// Only the dialect "JPA", in any case, counts as logical. A null dialect gives false.
		if (getDialectName() != null 
				&& (getDialectName().equalsIgnoreCase("JPA"))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the live backing map, so changes made through it change this model.
	 */
	public Map<String, ObjectInfo> getObjectsByName() {
		return objects;
	}

	public void setObjectsByName(LinkedHashMap<String, ObjectInfo> objects) {
		this.objects = objects;
	}

	/**
	 * Renames an object from old to new name
	 * 
	 * @param currentName old name
	 * @param newName     new name
	 */
	public void renameObject(String currentName, String newName) {
		// The lookup ignores case because keys are stored lower-cased. An unknown name does
		// nothing. If newName is already in use, put replaces that entry.
		ObjectInfo obj = objects.remove(currentName.toLowerCase());
		if (obj != null) {
			obj.setName(newName);
			objects.put(newName.toLowerCase(), obj);
		}
	}

	/**
	 * Adds an object to this model
	 * 
	 * @param obj new object
	 * 
	 * @return false if object with given name already exists in the model
	 */
	public boolean addObject(ObjectInfo obj) {
		// Names that differ only in case count as duplicates, e.g. "Orders" and "ORDERS". A null
		// name throws.
		boolean isOK = !objects.containsKey(obj.getName().toLowerCase());

		if (isOK) {
			objects.put(obj.getName().toLowerCase(), obj);
		}

		return isOK;
	}

	/**
	 * Removes an object from this model
	 * 
	 * @param name object's name
	 */
	public void removeObject(String name) {
		objects.remove(name.toLowerCase());
	}

	/**
	 * Obtains all objects from this model
	 * 
	 * @return model's objects
	 */
	public Collection<ObjectInfo> getObjects() {
		return objects.values();
	}

	/**
	 * Find objects of a particular class type
	 * 
	 * @param type class type
	 * 
	 * @return objects of given class type
	 */
	public Collection<ObjectInfo> getObjectsByKind(Class type) {
		LinkedList<ObjectInfo> list = new LinkedList<>();
		for (ObjectInfo obj : objects.values()) {
			// Only exact class matches are returned; instances of subclasses of type are left out.
			if (obj.getClass() == type) {
				list.add(obj);
			}
		}
		return list;
	}

	/**
	 * Returns the objects of the given kind, sorted by name
	 * 
	 * @param kind object kind
	 * 
	 * @return matching objects
	 */
	@SuppressWarnings("unchecked")
	public Collection<ObjectInfo> getObjectsByKind(String kind) {

		// Sorting uses case-sensitive name order, so "Zeta" sorts before "alpha". The TreeSet
		// drops any object whose name compares equal to one already added.
		SortedSet<ObjectInfo> list = new TreeSet<>(new Comparator<ObjectInfo>() {
			@Override
			public int compare(ObjectInfo o1, ObjectInfo o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		for (ObjectInfo meta : objects.values()) {
			// Kind matching ignores case.
			if (meta.getKind().equalsIgnoreCase(kind)) {
				list.add(meta);
			}
		}

		return list;
	}

	/**
	 * @return the dialectName
	 */
	public String getDialectName() {
		return dialectName;
	}

	/**
	 * @param dialectName the dialectName to set
	 */
	public void setDialectName(String dialectName) {
		this.dialectName = dialectName;
	}

	/**
	 * @return the dialectVersion
	 */
	public String getDialectVersion() {
		return dialectVersion;
	}

	/**
	 * @param dialectVersion the dialectVersion to set
	 */
	public void setDialectVersion(String dialectVersion) {
		this.dialectVersion = dialectVersion;
	}

	/**
	 * Returns a list of Foreign Keys of all tables in this model
	 * 
	 * @return list of foreign keys
	 */
	public Collection<ForeignKeyInfo> getForeignKeys() {
		LinkedList<ForeignKeyInfo> list = new LinkedList<>();
		// Only objects whose class is exactly TableInfo contribute keys.
		for (ObjectInfo info : getObjectsByKind(TableInfo.class)) {
			list.addAll(((TableInfo) info).getFkeys());
		}
		return list;
	}

	/**
	 * Searches for a fk in model
	 * 
	 * @param name            fk name
	 * @param caseInsensitive should search be case insensitive?
	 * 
	 * @return foreign key meta data
	 */
	public ForeignKeyInfo findForeignKey(String name, boolean caseInsensitive) {
		ForeignKeyInfo res = null;
		for (ForeignKeyInfo fk : getForeignKeys()) {
			// An exact match is tried first. With caseInsensitive set, the first match in table
			// order wins.
			if (fk.getName().equals(name) || (caseInsensitive && fk.getName().equalsIgnoreCase(name))) {
				res = fk;
				break;
			}
		}
		return res;
	}
}
