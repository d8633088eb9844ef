/*
 * Describes an index as an ObjectInfo of kind "INDEX" that adds uniqueness, clustering and
 * tablespace; its columns come from the inherited column list.
 */
package com.ixdezo.domain.metamodel;

public class IndexInfo extends ObjectInfo {
    private boolean isUnique;
    private boolean isClustered;//a special "clustered" index holds data rows
    private String tableSpace;

    public IndexInfo(MetaInfo parent) {
       super(parent);
       // The literal equals MetaInfo.KIND_INDEX, so isIndex() returns true for every IndexInfo.
       setKind("INDEX");
    }

    public boolean isUnique() {
        return isUnique;
    }

    public void setUnique(boolean isUnique) {
        this.isUnique = isUnique;
    }

    public String getTableSpace() {
        return tableSpace;
    }

    public void setTableSpace(String tableSpace) {
        this.tableSpace = tableSpace;
    }

    public boolean isClustered() {
        return isClustered;
    }

    public void setClustered(boolean isClustered) {
        this.isClustered = isClustered;
    }

    /**
     * Builds "name (col1,col2)" with commas only between columns; an index without columns gives
     * "name ()".
     */
    public String toString() {
      String res = getName() + " (";
      for (int i = 0; i < getColumns().size(); i++) {
         res += getColumns().get(i).getName();
         if (i + 1 < getColumns().size()) {
             res += ",";
         }
      }
      res += ")";
      return res;
    }

}//IndexInfo
