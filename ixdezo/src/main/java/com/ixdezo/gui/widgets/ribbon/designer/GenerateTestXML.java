/*
 * Builds a sample ribbon configuration on the shared UI.Instance and writes it to "bindings.xml".
 * It adds three buttons to the titlebar and three tabs, and gives the first tab two sections and a
 * horizontal layout holding an open button. It then registers keyboard bindings and image entries.
 * Everything is added to the one config object returned by UI.Instance.getConfig(), and the single
 * save call at the end runs only after all of it is in place.
 */
package com.ixdezo.gui.widgets.ribbon.designer;

import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.gui.widgets.ribbon.config.ConfApp;
import com.ixdezo.gui.widgets.ribbon.config.ConfButton;
import com.ixdezo.gui.widgets.ribbon.config.ConfImage;
import com.ixdezo.gui.widgets.ribbon.config.ConfLayout;
import com.ixdezo.gui.widgets.ribbon.config.ConfSection;
import com.ixdezo.gui.widgets.ribbon.config.ConfTab;

public class GenerateTestXML {

	/**
	 * These command ids are shared by the titlebar buttons and the key bindings below, so a button
	 * and its binding name the same command string.
	 */
	public static final String	COMMAND_RIBBON_TOGGLE	= "cmd_show_hide_ribbon";
	public static final String	COMMAND_QUICK_COMMANDS	= "cmd_show_hide_quickcommands";
	public static final String	COMMAND_SYS_EXIT = "cmd_sys_exit";
	public static final String	COMMAND_FILE_SAVE = "cmd_file_save";
	public static final String	COMMAND_FILE_OPEN = "cmd_file_open";
	public static final String	COMMAND_FILE_CLOSE = "cmd_file_close";

	public static void main(String ... args) throws Exception {
		
		// Each later getItems().add and images put changes this same config object that
		// UI.Instance.save later runs on.
		ConfApp app = UI.Instance.getConfig();
		
		// Add buttons to titlebar 
		ConfButton btnSave = new ConfButton();
		btnSave.setCommand(COMMAND_FILE_SAVE);
		btnSave.setSize("22;16");
		btnSave.setTooltip("Save;Save current changes");
		// This button refers to its image by the key "img_file_save", which is added to the images
		// map near the end of main. The undo and redo buttons give resource paths directly
		// instead.
		btnSave.setImage("img_file_save");
		app.getTitlebar().getGlobalbuttons().getItems().add(btnSave);
		
		ConfButton btnUndo = new ConfButton();
		btnUndo.setCommand("cmd_undo");
		btnUndo.setSize("22;16");
		btnUndo.setTooltip("Undo;Undo latest change");
		btnUndo.setImage("/img/ribbon/titlebar/btnundo.png");
		app.getTitlebar().getGlobalbuttons().getItems().add(btnUndo);
		
		ConfButton btnRedo = new ConfButton();
		btnRedo.setCommand("cmd_redo");
		btnRedo.setSize("22;16");
		// Redo is the only titlebar button here created disabled.
		btnRedo.setEnabled(false);
		btnRedo.setTooltip("Redo;Redo latest change");
		btnRedo.setImage("/img/ribbon/titlebar/btnredo.png");
		app.getTitlebar().getGlobalbuttons().getItems().add(btnRedo);
		
		
		// Tabs are appended in the order Home, Edit, View. Within Home, the File section comes
		// before Design.
		ConfTab tabHome = new ConfTab();
		tabHome.setTitle("Tab Home");
		app.getTabbar().getItems().add(tabHome);		

		ConfSection sectionFile = new ConfSection();
		sectionFile.setTitle("File");
		tabHome.getItems().add(sectionFile);		
	
		ConfLayout fileToolbar = new ConfLayout();
		fileToolbar.setType("horizontal");
		sectionFile.getItems().add(fileToolbar);
		
		ConfButton btnOpen = new ConfButton();
		btnOpen.setKey("btn_open");
		btnOpen.setTitle("Open File");
		// This literal equals COMMAND_FILE_OPEN, so the button and the "Main+o" binding share one
		// command.
		btnOpen.setCommand("cmd_file_open");
		btnOpen.setTextlocation("bottom");
		btnOpen.setButtontype("dropdown");
		btnOpen.setImage("/img/ribbon/folder_window.png");
		fileToolbar.getItems().add(btnOpen);

		ConfSection sectionDesign = new ConfSection();
		sectionDesign.setTitle("Design");
		tabHome.getItems().add(sectionDesign);		


		ConfTab tabEdit = new ConfTab();
		tabEdit.setTitle("Tab Edit");
		app.getTabbar().getItems().add(tabEdit);		

		ConfTab tabView = new ConfTab();
		tabView.setTitle("Tab View");
		app.getTabbar().getItems().add(tabView);		
		
		
		// Default bindings
		UI.Instance.addBinding("F11", COMMAND_RIBBON_TOGGLE);
		UI.Instance.addBinding("F12", COMMAND_QUICK_COMMANDS);
		// addBinding returns an object whose setters chain, so each description, title or image is
		// set on the binding just added.
		UI.Instance.addBinding("Alt+F4", COMMAND_SYS_EXIT)
			.setDescription("Exit application");
		UI.Instance.addBinding("Main+s", COMMAND_FILE_SAVE)
			.setDescription("Save file");
		// The "Main+o" binding repeats the open button's title and image path and adds its own
		// tooltip.
		UI.Instance.addBinding("Main+o", COMMAND_FILE_OPEN)
			.setTitle("Open File")
			.setDescription("Open a file")
			.setTooltip("Open file;Open a text file in the editor")
			.setImage("/img/ribbon/folder_window.png");
		// This is the only binding in main that is given a context.
		UI.Instance.addBinding("Main+F4", COMMAND_FILE_CLOSE)
			.setDescription("Close file")
			.setContext("ctx_file_open");
		
		UI.Instance.addBinding("Ctrl+2", "test 2 a");
		UI.Instance.addBinding("Ctrl+Shift+2", "test 2 b");		
		UI.Instance.addBinding("Ctrl+Alt+Left", "alignLeft")
			.setDescription("Align Left");
		UI.Instance.addBinding("Ctrl+Alt+Right", "alignRight")
			.setDescription("Align Right");
		UI.Instance.addBinding("Ctrl+Alt+Up", "alignTop")
			.setDescription("Align Top");
		UI.Instance.addBinding("Ctrl+Alt+Down", "alignBottom")
			.setDescription("Align Bottom");			
		UI.Instance.addBinding("Ctrl+Left", "moveLeft")
			.setDescription("Move Left");
		UI.Instance.addBinding("Ctrl+Right", "moveRight")
			.setDescription("Move Right");
		UI.Instance.addBinding("Ctrl+down", "moveDown")
			.setDescription("Move Down");
		UI.Instance.addBinding("Ctrl+up", "moveUp")
			.setDescription("Move Up");
		UI.Instance.addBinding("_spelling", "spell")
			.setDescription("Check spelling");
		UI.Instance.addBinding("_verify", "verify")
			.setDescription("Verify model");
		// The title contains a line break tag, and the image is referenced by the
		// "img_clipboard_paste" key registered below.
		UI.Instance.addBinding("_paste", "paste")
			.setDescription("Paste special")
			.setTitle("  Paste<br>special")
			.setImage("img_clipboard_paste");
		UI.Instance.addBinding("Ctrl+Shift+Home", "select_home")
			.setDescription("Select to home");
		UI.Instance.addBinding("Ctrl+Shift+End", "select_end")
			.setDescription("Select to end");

		// Each map key matches the id passed to ConfImage. "img_open" is not referenced anywhere
		// else in main.
		UI.Instance.getConfig().getImages().put("img_open", new ConfImage("img_open", "/img/ribbon/folder_window.png"));
		UI.Instance.getConfig().getImages().put("img_clipboard_paste", new ConfImage("img_clipboard_paste", "/img/ribbon/clipboard_paste.png"));
		UI.Instance.getConfig().getImages().put("img_file_save", new ConfImage("img_file_save", "/img/ribbon/titlebar/btnsave.png"));
			
		// Any exception from save leaves main, since main declares throws Exception.
		UI.Instance.save("bindings.xml");
		
	}
	
}
