var props = current.getTaskExecutor().getProperties();
Java.type('org.apache.commons.io.FileUtils').writeStringToFile(new java.io.File(props.get("file")), props.get("text"), "UTF-8");
current.getTaskExecutor().getStatus().addInfo("wrote " + props.get("file"));
