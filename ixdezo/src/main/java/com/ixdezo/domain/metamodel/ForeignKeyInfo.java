/*
 * Describes a foreign-key relation from a source ObjectInfo to a target ObjectInfo. It holds lists
 * of source and target column names, which are returned directly for callers to fill, optional
 * roles for each end, logical and bidirectional flags, and the referential actions for update and
 * delete. Both actions start as OPTION_NO_ACTION from OptionConstants, and toString builds a
 * one-line summary.
 */
package com.ixdezo.domain.metamodel;

import com.ixdezo.api.OptionConstants;

import java.util.ArrayList;

public class ForeignKeyInfo extends MetaInfo implements OptionConstants {
    private ArrayList<String> sourceColumns = new ArrayList<String>();
    private ArrayList<String> targetColumns = new ArrayList<String>();
    private ObjectInfo source = null;
    private ObjectInfo target = null;
    private RelationRole sourceRole;
    private RelationRole targetRole;
    /**
     * A null here is reported as FALSE by the getters, so callers never receive null and cannot
     * tell an unset flag from an explicit FALSE.
     */
    private Boolean isLogical = null;
    private Boolean isBidirectional;
    private int onUpdate;
    private int onDelete = OPTION_NO_ACTION;

    public ForeignKeyInfo(MetaInfo parent) {
       super(parent);
       onUpdate = OPTION_NO_ACTION;
    }

    public RelationRole getSourceRole() {
      return sourceRole;
    }

    public void setSourceRole(RelationRole sourceRole) {
      this.sourceRole = sourceRole;
    }

    public RelationRole getTargetRole() {
      return targetRole;
    }

    public void setTargetRole(RelationRole targetRole) {
      this.targetRole = targetRole;
    }

    public int getOnUpdate() {
      return onUpdate;
    }

    public void setOnUpdate(int onUpdate) {
      this.onUpdate = onUpdate;
    }

    public int getOnDelete() {
      return onDelete;
    }

    public void setOnDelete(int onDelete) {
      this.onDelete = onDelete;
    }

    public ArrayList<String> getSourceColumns() {
      return sourceColumns;
    }

    public ArrayList<String> getTargetColumns() {
      return targetColumns;
    }

    public ObjectInfo getSource() {
        return source;
    }

    public void setSource(ObjectInfo source) {
        this.source = source;
    }

    public ObjectInfo getTarget() {
        return target;
    }

    public void setTarget(ObjectInfo target) {
        this.target = target;
    }

    /**
     * For example, after setIsLogical(null) this returns Boolean.FALSE.
     */
    public Boolean isLogical() {
        return isLogical == null ? Boolean.FALSE : isLogical;
    }

    public void setIsLogical(Boolean isLogical) {
        this.isLogical = isLogical;
    }

    public Boolean isBidirectional() {
        return isBidirectional == null ? Boolean.FALSE : isBidirectional;
    }

    public void setIsBidirectional(Boolean isBidirectional) {
        this.isBidirectional = isBidirectional;
    }

    /**
     * Uses a placeholder when the name is null, and appends source, target and roles only when
     * both ends are set, e.g. "fk1 :source: A=> target: B".
     */
    public String toString() {
        String res = getName();
        if (res == null) {
          res = "Unknown Foreign Key name";
        }
        if (getSource() != null && getTarget() != null) {
            res += " :source: " + getSource().getName() + "=> target: " + getTarget().getName();
            if (getSourceRole() != null) {
                res += " :sourcerole:" + getSourceRole().toString();
            }
            if (getTargetRole() != null) {
                res += " :targetrole:" + getTargetRole().toString();
            }
        }
        return res;
    }
}//ForeignKeyInfo
