/*
 * Shows an ActionLog's history as a tree with one root for the model commander and one per open
 * diagram that has history. Each command node stores an ActionItem giving its commander, command
 * and stack. The context menu enables "undo/redo to this point" according to the selected node's
 * stack, and "clear all history" when any commander has entries. update must run before the menu
 * opens, because onMenuShown reads actionLog.
 */
package com.ixdezo.gui.command;

import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class ActionLogCtl extends Composite {

	/**
	 * isUndo records whether the command was on the undo stack when the tree was built, and so
	 * decides which jump action the menu offers.
	 */
	class ActionItem {

		Commander commander;
		Command command;
		boolean isUndo;
		
		public ActionItem(Commander commander, Command command, boolean isUndo) {
			this.commander = commander;
			this.command = command;
			this.isUndo = isUndo;
		}
	}
	
	private ActionLog actionLog;
	private Tree tree;
	private Menu menu;
	private MenuItem miUndoToThis;
	private MenuItem miRedoToThis;
	private MenuItem miClearAllHistory;
	
	public ActionLogCtl(Composite parent, int style) {
		super(parent, style);
		initGUI();
	}
	
	private void initGUI() {
		setLayout(new FillLayout(SWT.HORIZONTAL));
		tree = new Tree(this, SWT.NONE);
		
		menu = new Menu(tree);
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent evt) {
				onMenuShown(evt);
			}
		});
		tree.setMenu(menu);
		
		miUndoToThis = new MenuItem(menu, SWT.NONE);
		miUndoToThis.setEnabled(false);
		miUndoToThis.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onUndoToPoint();
			}
		});
		miUndoToThis.setText("Undo to this point");
		
		miRedoToThis = new MenuItem(menu, SWT.NONE);
		miRedoToThis.setEnabled(false);
		miRedoToThis.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onRedoToPoint();
			}
		});
		miRedoToThis.setText("Redo to this point");
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		miClearAllHistory = new MenuItem(menu, SWT.NONE);
		miClearAllHistory.setEnabled(false);
		miClearAllHistory.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onClearHistory();
			}
		});
		miClearAllHistory.setText("Clear all history");

	}	

	/**
	 * Everything is disabled first, then enabled for the current state; root nodes carry no
	 * ActionItem, so selecting one leaves both jump entries off.
	 */
	protected void onMenuShown(MenuEvent evt) {
		miUndoToThis.setEnabled(false);
		miRedoToThis.setEnabled(false);
		miClearAllHistory.setEnabled(false);

		if (actionLog.hasItems()) {
			miClearAllHistory.setEnabled(true);
		}

		if (tree.getSelectionCount()==1) {
			Object data = tree.getSelection()[0].getData();
			if (data instanceof ActionItem) {
				ActionItem item = (ActionItem) data;
				if (item.isUndo) {
					miUndoToThis.setEnabled(true);
				} else {
					miRedoToThis.setEnabled(true);
				}
			}
		}
}

	/**
	 * Redoes one step at a time until the command just redone is the selected one or the redo
	 * stack is empty, so the selected command ends up executed. With redo stack [C, B] (B on top)
	 * and C selected, B is redone, then C, then the loop stops.
	 */
	protected void onRedoToPoint() {
		ActionItem item = (ActionItem) tree.getSelection()[0].getData();
		Command cmd;
		do {
			if (item.commander.getRedoStack().isEmpty()) {
				break;	
			} else {
				// Each redo step also triggers refreshActionLogUI and a context update inside
				// Commander.
				cmd = item.commander.redo();
			}
		} while (cmd != item.command);
		
		actionLog.getModellingCtl().redrawDiagrams();
		UI.Instance.contextUpdateNeeded();
	}

	/**
	 * Mirror of onRedoToPoint, so the selected command is undone too: with undo stack [A, B, C]
	 * and B selected, C and then B are undone, leaving A applied.
	 */
	protected void onUndoToPoint() {
		ActionItem item = (ActionItem) tree.getSelection()[0].getData();
		Command cmd;
		do {
			if (item.commander.getUndoStack().isEmpty()) {
				break;	
			} else {
				cmd = item.commander.undo();
			}
		} while (cmd != item.command);
		
		actionLog.getModellingCtl().redrawDiagrams();
		UI.Instance.contextUpdateNeeded();
	}
	
	protected void onClearHistory() {
		actionLog.clearHistory();
	}
	
	protected void checkSubclass() {
	}

	/**
	 * Rebuilds the tree from scratch on every call; any exception goes to UIExceptionHandler
	 * instead of propagating to the caller.
	 */
	public void update(ActionLog log) {
		try {
			actionLog = log;
			tree.removeAll();

			if (log.getModelCommander().getRedoCount()>0 || log.getModelCommander().getUndoCount()>0) {
				TreeItem tiModel = new TreeItem(tree, SWT.NONE);
				tiModel.setText("Model");
				tiModel.setImage(UI.Instance.getImage("img_project_model"));
				populate(tiModel, log.getModelCommander());
				tiModel.setExpanded(true);
			}
		
			List<Diagram> diagrams = log.getModellingCtl().getOpenDiagrams();
			for (Diagram diagram : diagrams) {
				Commander c = log.getDiagramCommander(diagram);
				// Diagrams with no undo or redo entries get no node.
				if (c.getRedoCount()>0 || c.getUndoCount()>0 ) {
					TreeItem tiDiagram = new TreeItem(tree, SWT.NONE);
					tiDiagram.setText(diagram.getName());
					tiDiagram.setImage(UI.Instance.getImage("img_diagram"));
					populate(tiDiagram, c);
					tiDiagram.setExpanded(true);
				}
			}
			
		} catch (Exception ex) {
			UIExceptionHandler.showException(ex);
		}
		
	}
	
	/**
	 * Stack iteration runs bottom to top, so redo entries appear from the furthest undone command
	 * down to the next one to redo. The undo stack is then reversed so the latest executed command
	 * leads the bold rows. The whole list reads newest first, with the current state between the
	 * last redo row and the first bold row.
	 */
	private void populate(TreeItem parent, Commander commander) {
		
		for (Command cmd : commander.getRedoStack()) {
			TreeItem tiCmd = new TreeItem(parent, SWT.NONE);
			tiCmd.setText(new String[]{cmd.getTimeAsString() + ": " + cmd.commandDescription()});
			tiCmd.setData(new ActionItem(commander, cmd, false));
		}
		
		// Copies the stack into a new list so reversing it leaves the commander's stack untouched.
		List<Command> list = Collections.list(commander.getUndoStack().elements());
		Collections.reverse(list);
		for (Command cmd : list) {
			TreeItem tiCmd = new TreeItem(parent, SWT.NONE);
			tiCmd.setFont(SWTResourceManager.getBoldFont(parent.getFont()));
			tiCmd.setText(new String[]{cmd.getTimeAsString() + ": " + cmd.commandDescription()});
			tiCmd.setData(new ActionItem(commander, cmd, true));
		}
		
	}
	

}
