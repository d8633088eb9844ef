/*
 * Builds a SELECT list from the column names of DomainObject subclasses, qualifying each column
 * with a table alias. When a relation is given, each column is labelled with that relation as a
 * prefix, so loadObject(rs, relation) can find it again. Further SQL, such as a FROM clause, is
 * appended as raw text, and toString returns the query.
 */
package calrarix.keyaccess.lib;

public class QueryBuilder
{
  private StringBuilder query;

  private final static String SELECT = "SELECT ";
  /**
   * When true and no alias is given, the relation name is also used as the table qualifier.
   */
  private boolean relationAsAlias = true;

  public QueryBuilder()
  {
    query = new StringBuilder();
    query.append(SELECT);
  }

  public QueryBuilder(boolean relationAsAlias) {
    query = new StringBuilder();
    query.append(SELECT);
    this.relationAsAlias = relationAsAlias;
  }

  public QueryBuilder add(Class type) throws Exception
  {
    return add(type, null, null);
  }

  public QueryBuilder add(Class type, String relation) throws Exception
  {
    return add(type, null, relation);
  }

  public QueryBuilder add(Class type, String alias, String relation) throws Exception
  {
    // An instance is created only to read its column and table names, so type needs a no-argument
    // constructor.
    DomainObject obj = (DomainObject)type.newInstance();
    String[] cols = obj.getObjectColumnNames();
    if(alias == null) {
      if(relationAsAlias && relation != null) {
          alias = relation;
      } else {
        alias = obj.getObjectTableName();
      }
    }
    // Each column is selected as alias.col, labelled relation_col when a relation is given
    for (String col : cols) {
      // A comma is added only once something follows "SELECT ".
      if (query.length() > SELECT.length()) {
        query.append(", ");
      }
      // E.g. alias A, relation ADDR and column CITY give "A.CITY AS ADDR_CITY".
      query.append(alias).append(".").append(col).append(" AS ");
      if (relation != null) {
        query.append(relation).append("_");
      }
      query.append(col);
    }
    return this;
  }

  public QueryBuilder add(String sqlFragment)
  {
    query.append(" ").append(sqlFragment);
    return this;
  }

  public String toString()
  {
    return query.toString();
  }
}
