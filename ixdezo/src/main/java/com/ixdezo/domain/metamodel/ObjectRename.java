package com.ixdezo.domain.metamodel;

/**
 * Old and new name of an object found renamed by a comparison.
 */
public class ObjectRename {

    private String oldName;
    private String newName;

    public ObjectRename(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }
}
