package com.ixdezo.domain.metamodel;

/**
 * Meta-schema information for a role within a relation
 */
public class RelationRole extends MultiplicityObject {

    /**
     * A role always takes a foreign key as its parent.
     */
    public RelationRole(ForeignKeyInfo parent) {
        super(parent);
    }

}
