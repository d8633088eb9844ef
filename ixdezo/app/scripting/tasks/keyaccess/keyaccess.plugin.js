// Task step "Generate KeyAccess classes": the step's properties are the KeyAccess project settings
var props = current.getTaskExecutor().getProperties();
var settings = new java.util.Properties();
for each (var key in props.keySet()) {
  settings.setProperty(key, String(props.get(key)));
}
current.generateKeyAccess(settings);
// the generator's output goes to the task's status list
for each (var line in current.getLastResult().split("\n")) {
  if (line.trim().length > 0) {
    current.getTaskExecutor().getStatus().addInfo(line);
  }
}
