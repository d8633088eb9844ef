// Global model check, run after each save of a model. A user's checkmodel-user script in this
// folder takes its place; a project's checkmodel script runs as well.
var entities = current.getEntities();
for (var i = 0; i < entities.size(); i++) {
  var table = entities.get(i);
  if (table.getColumns().size() == 0) {
    current.getVerifier().reportError(table, "NO_COLUMNS", "table has no columns");
  } else if (table.getPkeys().length == 0) {
    // the fix makes the first column the primary key
    current.getVerifier().reportWarning(table, "NO_PRIMARY_KEY", "table has no primary key")
      .setFixCallback(new IModelFixCallback(function(obj) { obj.setPrimaryKey([obj.getColumns().get(0).getName()]); }));
  }
  for (var j = 0; j < table.getColumns().size(); j++) {
    var column = table.getColumns().get(j);
    if (column.getDataTypename() == null) {
      current.getVerifier().reportError(column, "NO_DATA_TYPE", "column has no data type");
    }
  }
}
