/*
 * Marks a schema object as a stored procedure; built with no parent, it takes the group name,
 * which isProcedureGroup then detects by exact name.
 */
package com.ixdezo.domain.metamodel;

public class StoredProcedureInfo extends ObjectInfo {

    public static final String PROCEDURES_GROUP_NAME = "ALL_PROCEDURES";    
    
    public StoredProcedureInfo(MetaInfo parent) {
        super(parent);
        setKind("PROC");
        if (parent == null) {
            setName(StoredProcedureInfo.PROCEDURES_GROUP_NAME);
        }
    }

    @Override
    public boolean isProcedureGroup() {
        return getName().equals(PROCEDURES_GROUP_NAME);
    }

}
