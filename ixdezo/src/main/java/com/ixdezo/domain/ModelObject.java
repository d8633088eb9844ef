package com.ixdezo.domain;

import java.io.Serializable;
import java.util.UUID;

/**
 * Root of every object kept in a model: the metamodel objects, the model itself and the diagram
 * elements. Each object carries a name, a comment, an optional package name and a unique ID.
 * The ID root holds the ID of the object a copy was made from.
 */
public class ModelObject implements Serializable {

	protected String name;
	private String comment;
	private String packageName;
	private String uniqueID;
	private String uniqueIDRoot;

	public ModelObject() {
		generateUniqueID();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	/**
	 * Gives the object an ID if it has none yet, e.g. when it was loaded from a file saved before
	 * IDs existed. An existing ID is kept.
	 */
	public void generateUniqueID() {
		if (uniqueID == null) {
			uniqueID = UUID.randomUUID().toString();
		}
	}

	/**
	 * Replaces the ID with a new one, e.g. for a pasted copy.
	 */
	public void regenerateUniqueID() {
		uniqueID = UUID.randomUUID().toString();
	}

	public String getUniqueIDRoot() {
		return uniqueIDRoot;
	}

	public void setUniqueIDRoot(String uniqueIDRoot) {
		this.uniqueIDRoot = uniqueIDRoot;
	}

	/**
	 * The name, as command descriptions show it (e.g. "Add 'orders'").
	 */
	@Override
	public String toString() {
		return name;
	}
}
