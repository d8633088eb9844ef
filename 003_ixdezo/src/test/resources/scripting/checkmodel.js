// Check script: an entity without a comment is a warning; the fix sets one
var entities = current.getEntities();
for (var i = 0; i < entities.size(); i++) {
  var entity = entities.get(i);
  if (entity.getComment() == null) {
    current.getVerifier().reportWarning(entity, "NO_COMMENT", "entity has no comment")
      .setFixCallback(new IModelFixCallback(function(obj) { obj.setComment("fixed"); }));
  }
}
