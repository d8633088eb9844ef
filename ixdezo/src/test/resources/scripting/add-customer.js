// Model script: adds an entity with two columns and a primary key
current.addEntity("Customer");
current.addColumn("Customer", "id", "Long", false, null, null);
current.addColumn("Customer", "name", "String", true, 80, null);
current.setPrimaryKey("Customer", ["id"]);
current.writeOutput("entities: " + current.toNameList(current.getEntities()));
