package com.ixdezo.gui.widgets.ribbon.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ixdezo.gui.TestWindow.find;

import com.ixdezo.gui.widgets.ribbon.UI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ribbon designer (needs an X display), started as its main is, on bindings-dev.xml in the
 * working directory: a copy of app/config/ribbon.xml.
 */
class RibbonEditorTest {

	@Test
	void anEditIsSavedAndShownOnTheRibbon(@TempDir Path tmp) throws Exception {
		File config = new File("bindings-dev.xml");
		// the constants class named in <meta> is written into tmp
		Files.createDirectories(tmp.resolve("com/ixdezo/gui"));
		FileUtils.write(config, FileUtils.readFileToString(new File("app/config/ribbon.xml"), "UTF-8")
				.replace("directory=\"src/main/java\"", "directory=\"" + tmp + "\""), "UTF-8");
		try {
			List<Object> seen = new ArrayList<>();
			Display display = Display.getDefault();
			display.asyncExec(() -> {
				StyledText text = find(display.getShells()[0], StyledText.class);
				text.setText(text.getText().replace("command=\"cmd_diagram_add_table\" title=\"Table\"", "command=\"cmd_diagram_add_table\" title=\"Entity\""));
				// saved and reloaded 1.5 s after the last edit
				display.timerExec(3000, () -> {
					seen.add(UI.Instance.getByKey("btn_diagram_add_table").getTitle());
					display.getShells()[0].close();
				});
			});
			RibbonEditor.main(new String[0]);

			assertEquals(List.of("Entity"), seen);
			assertTrue(FileUtils.readFileToString(config, "UTF-8").contains("command=\"cmd_diagram_add_table\" title=\"Entity\""));
			assertTrue(FileUtils.readFileToString(tmp.resolve("com/ixdezo/gui/RibbonIds.java").toFile(), "UTF-8").contains("BTN_DIAGRAM_ADD_TABLE"));
		} finally {
			config.delete();
		}
	}
}
