/*
 * Displays a diagram of entities, interfaces, notes and relations on a scrollable, zoomable SWT
 * canvas. It turns mouse, keyboard, drag-and-drop, context-menu and ribbon input into selection
 * changes, moves, style edits and commands held by a per-canvas Commander. The handlers share a
 * few fields: the selection (selectedItems, or a single selectedRelation), the drag state
 * (dragOffset, posStart, marker), and the scroll offsets and diagram scale that transformPoint
 * uses to convert between control pixels and diagram units. Painting, printing and PNG export all
 * go through one draw method, and a shared PrintInfo switches it between screen, printer and
 * export coordinates. setModellingController must be called before the canvas gains focus, because
 * focusGained and draw dereference the controller. Gaining focus binds the ribbon commands and
 * adds UI contexts; losing focus to another control removes those contexts.
 */
package com.ixdezo.gui.modelling;

import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.config.PrintDiagramSettings;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.InterfaceInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.clipboard.Clipboard;
import com.ixdezo.gui.clipboard.ClipboardHandler;
import com.ixdezo.gui.command.Commander;
import com.ixdezo.gui.command.diagram.CmdAddDrawable;
import com.ixdezo.gui.command.diagram.CmdChangeRoutingStyle;
import com.ixdezo.gui.command.diagram.CmdDiagramModify;
import com.ixdezo.gui.command.diagram.CmdDiagramZoomIn;
import com.ixdezo.gui.command.diagram.CmdDiagramZoomOut;
import com.ixdezo.gui.command.diagram.CmdDiagramZoomReset;
import com.ixdezo.gui.command.diagram.CmdEditNote;
import com.ixdezo.gui.command.diagram.CmdMoveEntity;
import com.ixdezo.gui.command.diagram.CmdRemoveDrawables;
import com.ixdezo.gui.command.model.CmdTableEdit;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Drawable;
import com.ixdezo.gui.modelling.diagram.Entity;
import com.ixdezo.gui.modelling.diagram.IMarkable;
import com.ixdezo.gui.modelling.diagram.IMoveable;
import com.ixdezo.gui.modelling.diagram.Interface;
import com.ixdezo.gui.modelling.diagram.Note;
import com.ixdezo.gui.modelling.diagram.PaintContext;
import com.ixdezo.gui.modelling.diagram.PrintInfo;
import com.ixdezo.gui.modelling.diagram.Relation;
import com.ixdezo.gui.modelling.diagram.Stylable;
import com.ixdezo.gui.modelling.diagram.Style;
import com.ixdezo.gui.modelling.diagram.mouse.DiagramMouseEvent;
import com.ixdezo.gui.modelling.diagram.mouse.MouseManager;
import com.ixdezo.gui.modelling.diagram.mouse.MoveLabelData;
import com.ixdezo.gui.modelling.diagram.printing.PaperSize;
import com.ixdezo.gui.modelling.diagram.printing.PrintPanel;
import com.ixdezo.gui.modelling.diagram.printing.PrintUtils;
import com.ixdezo.gui.modelling.diagram.styling.StylePanel;
import com.ixdezo.gui.tableedit.InterfaceEditDlg;
import com.ixdezo.gui.tableedit.TableEditDlg;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.DragDropManager;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.ObjectCloner;
import com.ixdezo.gui.util.TextInputDialog;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.view.IView;
import com.ixdezo.gui.view.ViewController;
import com.ixdezo.gui.viewedit.ViewEditDlg;
import com.ixdezo.gui.widgets.ribbon.Button;
import com.ixdezo.gui.widgets.ribbon.OverlayBackground;
import com.ixdezo.gui.widgets.ribbon.RibbonCanvas;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.gui.widgets.ribbon.commands.ContextUpdateNeededListener;
import com.ixdezo.reporting.HtmlReportGenerator;
import com.ixdezo.reporting.ReportGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Serves as a view registered with the application's ViewController and, while focused, as the
 * Clipboard handler. Through ModellingConstants it also has the ROUTING_TYPE_* and LAYOUT_*
 * constants used below.
 */
public class DiagramCanvas extends Canvas implements ModellingConstants, IView, ClipboardHandler {
	
	/**
	 * Scroll step in pixels for both scroll bars. initScrollBars sets it as each bar's increment,
	 * which the mouse wheel handler reads back.
	 */
	private static final int SCROLL_INCREMENT = 15;
	/**
	 * Non-null while a pointer drag is in progress. For an item drag it holds the pointer's
	 * distance from the item's top-left corner; for a rubber-band selection it is (0,0). mouseMove
	 * and mouseUp branch on it.
	 */
	private Point dragOffset = null;
	/**
	 * Start of the current drag: the dragged item's top-left before it moved (mouseUp compares the
	 * final position against it to detect a plain click), or the fixed anchor corner of a rubber
	 * band.
	 */
	private Point posStart = null;
    /**
     * Ordered selection. Index 0 is the lead item: moveDrawables places it under the pointer and
     * shifts the others by the same delta, and single-item actions such as Properties use it.
     */
    private ArrayList<Drawable> selectedItems;
    private Diagram diagram;
    /**
     * Cached diagram extent in unscaled units. getDiagramSize(false) only ever enlarges it, and
     * getDiagramSize(true) (via trimDiagram or export) resets it to the current content.
     */
    private Point diagramSize = new Point(0, 0);
    /**
     * Horizontal scroll offset in screen pixels, applied before scaling in transformPoint and
     * draw. updateScrollers forces it to 0 when the scaled content fits the client width.
     */
    private int xoffset = 0;
    /**
     * Vertical scroll offset in screen pixels. It is handled the same way as xoffset, using the
     * client height.
     */
    private int yoffset = 0;
    /**
     * Both context menus are built on the first right-click that needs them and are reused
     * afterwards.
     */
    private Menu ctxMenuDiagram;
    private Menu ctxMenuDrawable;
	private Commander commander;
	private ModellingCtl modellingCtl;
	/**
	 * The one relation that can be selected. addSelection, clearSelection and onSelectAll deselect
	 * it and set it to null, so the selection code never keeps it alongside selected items.
	 */
	private Relation selectedRelation = null;
	/**
	 * Last pointer position in diagram units. mouseMove updates it, and draw uses it as the free
	 * end of the dotted line while a foreign key is pending.
	 */
	protected Point currentPos;
	/**
	 * Temporary Note whose position is the moving corner of a rubber-band rectangle. It is never
	 * added to the diagram, and mouseUp discards it.
	 */
	private Note marker;
	private ViewController viewController;
	/**
	 * Set when a new foreign key is dropped on an entity. While it is non-null, the next mouseDown
	 * ends the pending key, and handleEscape cancels it.
	 */
	private Point posForeignKeyStart;
	/**
	 * Entity on which a new foreign key was dropped; it becomes the source table when the key is
	 * completed.
	 */
	protected Drawable sourceDrawable;
	/**
	 * Pointer position, in diagram units, of the last mouse-down that was not a foreign-key
	 * completion. The auto-route actions use it as their hint point.
	 */
	private Point lastMouseDownPos;
	/**
	 * Set after every on-screen paint and cleared by setMapRedrawn, so a minimap can poll whether
	 * it is stale. It is volatile because it may be read from another thread.
	 */
	private volatile boolean mapNeedsRedraw;

	/**
	 * Adds double buffering and both scroll bars to the caller's style. It then registers with the
	 * view controller, installs the input and paint listeners, the drop target and the scroll bar
	 * listeners, and triggers a first paint.
	 */
	public DiagramCanvas(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED | SWT.V_SCROLL | SWT.H_SCROLL);
		selectedItems = new ArrayList<>(40);
		setBackground(Application.getInstance().getGlobalSettings().getDiagramBackground());
		
		viewController = Application.getInstance().getViewController();
		viewController.registerView(this);
		
		addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent evt) {				
				// The teardown runs only when the display's focus control is now another control.
				// If this canvas still reports focus, its contexts, clipboard handling and mouse
				// manager attachment stay in place.
				if (DiagramCanvas.this != DiagramCanvas.this.getShell().getDisplay().getFocusControl()) {
					System.out.println("Focus lost");
					Clipboard.getInstance().setHandler(null);
					MouseManager.getInstance().detach();
					viewController.deactivateView(DiagramCanvas.this);
					UI.Instance.removeContext("ctx_diagram_active");
					UI.Instance.removeContext("ctx_diagram_logical");
					UI.Instance.removeContext("cmd_global_selectall");
					// Run after the context removals, so that undo and redo are disabled now that
					// ctx_diagram_active is gone.
					determineCommanderContexts();
				}
			}
			@Override
			public void focusGained(FocusEvent evt) {
				// bind runs on every focus gain and re-registers each ribbon command handler for
				// this canvas.
				bind();
				UI.Instance.addContext("cmd_global_selectall");
				UI.Instance.addContext("ctx_diagram_active");
				// The logical-model context is added only for logical models; focusLost removes it
				// unconditionally.
				if (modellingCtl.getModel().getMetaModel().isLogicalModel()) {
					UI.Instance.addContext("ctx_diagram_logical");
				}
				Clipboard.getInstance().setHandler(DiagramCanvas.this);
				viewController.activateView(DiagramCanvas.this);
				MouseManager.getInstance().attach(DiagramCanvas.this);
				// Refreshes the selection-dependent contexts and then the undo/redo state, so the
				// ribbon matches this canvas as soon as it becomes active.
				updateContexts();
				determineCommanderContexts();
			}
		});
		
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent event) {
				// The cached extent is trimmed only when the view is not scrolled, so resizing
				// while scrolled keeps the enlarged scroll range.
				if (xoffset == 0 && yoffset == 0) {
					trimDiagram();
				}
			}
		});
		
		addPaintListener(new PaintListener() {
		    public void paintControl(PaintEvent evt) {
		    	// A null minimap tells draw that this is a normal screen paint, which also resets
		    	// printInfo for screen drawing.
		    	draw(evt, null);
		    }
		});
			
		addMouseListener(new MouseListener() {
			@Override
			public void mouseDown(MouseEvent evt) {
	    		boolean ctrlPressed = (evt.stateMask & SWT.CTRL) == SWT.CTRL;
	    		// Taking focus first makes sure the focus handler has bound commands and contexts
	    		// before the click changes the selection.
	    		forceFocus();
				Point evtPt = new Point(evt.x, evt.y);
	    		// findFromPoint converts evtPt in place to diagram units. From here on, evtPt,
	    		// lastMouseDownPos, the marker position and the relative positions below are all
	    		// in diagram coordinates.
	    		Drawable drawable = DiagramCanvas.this.findFromPoint(evtPt);
	    		// Any click while a foreign key is pending ends that mode. A key is created only
	    		// if the click lands on a drawable whose user data is a table and a source entity
	    		// was recorded.
	    		if (posForeignKeyStart != null) {
					posForeignKeyStart = null;
					redraw();
					if (drawable != null && MetaInfo.isTable(drawable.getUserData()) && sourceDrawable != null) {
						TableInfo source = (TableInfo) sourceDrawable.getUserData();
						TableInfo target = (TableInfo) drawable.getUserData();
						createForeignKey(source, target);
					}
				}
				else {

					lastMouseDownPos = evtPt;
	    			if (drawable != null) {
		    			// If multiple items are selected and an item from the selection is right-clicked,
		    			// do nothing (otherwise, the click will remove the other selected items)
		    			if (selectedItems.size() > 1 && evt.button == 3 && isSelected(drawable)) {
		    			}
		    			else if (ctrlPressed && drawable instanceof IMarkable) {
		    				// Ctrl-click on a markable item toggles its membership without
		    				// touching the rest of the selection.
		    				if (isSelected(drawable)) {
		    					removeSelection(drawable);
		    				}
		    				else {
		    					addSelection(drawable);
		    				}
		    			}
		    			else {
		    				// If multiple items are selected, and one of them is clicked, the item has to be moved to the start
		    				// of the selected items list and the mousedown event should not be executed.
		    				if (selectedItems.size() > 1 && isSelected(drawable)) {
		    					// The clicked item moves to index 0 so it becomes the lead item
		    					// that follows the pointer during the drag.
		    					selectedItems.remove(drawable);
		    					selectedItems.add(0, drawable);
		    					// The snapshot is taken on mouse-down, before anything moves, and
		    					// the command is recorded rather than executed. At mouseUp, a
		    					// multi-item move only marks the model dirty.
		    					CmdDiagramModify cmd = new CmdDiagramModify(DiagramCanvas.this, "Move selection");
		    					cmd.createDiagramSnapshot();
		    					commander.record(cmd);
		    				}
		    				else {
			    				if (drawable instanceof IMarkable) {
			    					clearSelection();
			    					addSelection(drawable);
			    				}
			    				else if (drawable instanceof Relation) {
			    					selectRelation((Relation)drawable);
			    				}
			    				Point itemPos = drawable.getPosition();
			    				// Here relativePos is the item position minus the pointer. For
			    				// example, an item at (100,40) clicked at (130,55) gives
			    				// (-30,-15).
			    				Point relativePos = new Point(itemPos.x - evtPt.x, itemPos.y - evtPt.y);
								drawable.onMouseDown(new DiagramMouseEvent(DiagramCanvas.this, relativePos, evtPt, evt.button, ctrlPressed));
		    				}
		    				if (IMoveable.class.isInstance(drawable)) {
			    	    		Rectangle box = drawable.getSizeLocation();
			    	    		// The grab offset keeps the item from jumping to the pointer. A
			    	    		// box at (100,40) grabbed at (130,55) gives (30,15), which
			    	    		// moveDrawables subtracts from each later pointer position.
			    	    		dragOffset = new Point(evtPt.x - box.x, evtPt.y - box.y);
			    				posStart = new Point(box.x, box.y);
			    				// Move selected item to front of drawables list
			    	    		diagram.getDrawables().remove(drawable);
			    	    		diagram.getDrawables().add(drawable);
		    				}
		    			}
					}
					else {
						// A left or middle press on empty space starts a rubber band. A right
						// press does not, so the diagram context menu can open on release.
						if (evt.button != 3) {
							marker = new Note("");
							marker.setPosition(evtPt);
							// The marker starts as a 4x4 Note at the press point. dragOffset (0,0)
							// marks a drag in progress, and posStart is the fixed corner.
							marker.setSize(new Point(4, 4));
							dragOffset = new Point(0, 0);
							posStart = evtPt;
						}
					}
				}
				redraw();
			}

	
			@Override
			public void mouseUp(MouseEvent evt) {
				boolean ctrlPressed = (evt.stateMask & SWT.CTRL) == SWT.CTRL;
				if (dragOffset != null) {
					if (marker != null) {
						clearSelection();
						// Normalises the band so that dragging up or left also works. Start
						// (200,150) with the marker at (120,90) gives x=120, y=90, w=80, h=60.
						int x = Math.min(posStart.x, marker.getPosition().x);
						int y = Math.min(posStart.y, marker.getPosition().y);
						int w = Math.abs(marker.getPosition().x - posStart.x);
						int h = Math.abs(marker.getPosition().y - posStart.y);
						Rectangle selectionRect = new Rectangle(x, y, w, h);
						// Only markable drawables whose top-left and bottom-right corners both
						// fall inside the band are selected. SWT's contains excludes the right and
						// bottom edges, so the bottom-right corner must lie strictly inside them.
						for (Drawable drawable : diagram.getDrawables()) {
							if (drawable instanceof IMarkable) {
								Point lowerRight = new Point(drawable.getPosition().x + drawable.getSize().x, drawable.getPosition().y + drawable.getSize().y);
								if (selectionRect.contains(drawable.getPosition()) && selectionRect.contains(lowerRight)) {
									addSelection(drawable);
								}
							}
						}
						marker = null;
						dragOffset = null;
						posStart = null;
					}
					else {
						// End of an item drag. The lead item's position is compared with where it
						// started.
						dragOffset = null;
						if (selectedItems.size() > 0) {
							Drawable drawable = selectedItems.get(0);
							Point posEnd = new Point(drawable.getPosition().x, drawable.getPosition().y);
							// An unmoved release collapses the selection to the lead item, so
							// clicking one of several selected items without dragging leaves only
							// that item selected.
							if (posEnd.equals(posStart)) {
								selectedItems.clear();
								selectedItems.add(drawable);
								updateContexts();
							}
							else {
								// A single moved item produces an undoable CmdMoveEntity with its
								// start and end positions. A move of several items only marks the
								// model dirty.
								if (selectedItems.size() == 1) {
									CmdMoveEntity cmd = new CmdMoveEntity(DiagramCanvas.this, drawable, posStart, posEnd);
									commander.execute(cmd);
								}
								else {
									modellingCtl.setDirty(true);
								}
							}
							posStart = null;
							setCursor(evt.display.getSystemCursor(SWT.CURSOR_ARROW));
							// Each selected drawable gets the release, with a flag telling it
							// whether it was part of a multi-item move.
							DiagramMouseEvent mouseEvent = new DiagramMouseEvent(DiagramCanvas.this, null, posEnd, evt.button, ctrlPressed);
							mouseEvent.setMultiSelection(selectedItems.size() > 1);
							for (Drawable sel : selectedItems) {
								sel.onMouseUp(mouseEvent);
							}
						}
					}
				}
				else {
					Point evtPt = new Point(evt.x, evt.y);
					// With no drag in progress, a pending mouse-manager action (such as a joint or
					// label move) receives the release on its own drawable, whatever lies under
					// the pointer.
					if (MouseManager.getInstance().getCurrentAction() != MouseManager.Action.NONE && MouseManager.getInstance().getData() != null) {
						MouseManager.getInstance().getData().getDrawable().onMouseUp(new DiagramMouseEvent(DiagramCanvas.this, null, evtPt, evt.button, ctrlPressed));
					}
					else {						
						// Otherwise the release goes to the drawable under the pointer, if there
						// is one.
						Drawable drawable = DiagramCanvas.this.findFromPoint(evtPt);
						
						if (drawable != null) {
			    			Point itemPos = drawable.getPosition();
			    			Point relativePos = new Point(itemPos.x - evtPt.x, itemPos.y - evtPt.y);
							drawable.onMouseUp(new DiagramMouseEvent(DiagramCanvas.this, relativePos, evtPt, evt.button, ctrlPressed));
						}
					}
				}
				// Clears any finished mouse-manager action, so the next move is treated as a hover
				// again.
				if (MouseManager.getInstance().getCurrentAction() != MouseManager.Action.NONE) {
					MouseManager.getInstance().initialize();
				}
				setCursor(evt.display.getSystemCursor(SWT.CURSOR_ARROW));
				// The context menu opens on right-button release, after mouseDown has already
				// adjusted the selection for the clicked item.
				if (evt.button == 3) {
					onShowContextMenu(new Point(evt.x, evt.y));
				}
				updateContexts();
				redraw();
			}

			@Override
			public void mouseDoubleClick(MouseEvent evt) {
				// The first click of a double click may have started a drag on mouseDown; that
				// drag is abandoned here.
				if (dragOffset != null) {
					dragOffset = null;
					posStart = null;
					setCursor(evt.display.getSystemCursor(SWT.CURSOR_ARROW));
				}
				Point pos = new Point(evt.x, evt.y);
				Drawable drawable = DiagramCanvas.this.findFromPoint(pos);
				if (drawable != null) {
					boolean ctrlPressed = (evt.stateMask & SWT.CTRL) == SWT.CTRL;
					Point itemPos = drawable.getPosition();
					Point relativePos = new Point(itemPos.x - pos.x, itemPos.y - pos.y);
					// The drawable handles the double click first, and then onEdit opens the
					// editor that matches its type.
					drawable.onMouseDblClick(new DiagramMouseEvent(DiagramCanvas.this, relativePos, pos, evt.button, ctrlPressed));
					DiagramCanvas.this.onEdit(drawable);
				}
				updateContexts();
			}
		});

		addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent evt) {
				boolean needRedraw = false;
				boolean ctrlPressed = (evt.stateMask & SWT.CTRL) == SWT.CTRL;
				
				// While a foreign key is pending, every move repaints so the dotted line follows
				// the pointer.
				if (posForeignKeyStart != null) {
					needRedraw = true;
				}				
				if (dragOffset != null) {
					if (marker != null) {
						// The rubber band's moving corner follows the pointer in diagram units,
						// and autoScroll scrolls the view when it reaches a canvas edge.
						Point pt = transformPoint(new Point(evt.x, evt.y), true);
						marker.setPosition(pt.x, pt.y);
						autoScroll(marker.getSizeLocation());
					}
					else {
						// A drag of selected items. false means pointer coordinates, which
						// moveDrawables converts itself.
						moveDrawables(evt, false);
					}						
					needRedraw = true;
				}
				currentPos = new Point(evt.x, evt.y);
				// Converted in place, so currentPos ends up in diagram units.
				transformPoint(currentPos, true);
				// These mouse-manager actions forward each move to the drawable that owns the
				// action.
				if (MouseManager.getInstance().getCurrentAction() == MouseManager.Action.MOVE_JOINT || 
					MouseManager.getInstance().getCurrentAction() == MouseManager.Action.MOVE_PATH_EDGE ||
					MouseManager.getInstance().getCurrentAction() == MouseManager.Action.MOVE_PANNING) {
					MouseManager.getInstance().getData().getDrawable().onMouseMove(new DiagramMouseEvent(DiagramCanvas.this, null, currentPos, evt.button, ctrlPressed));
					needRedraw = true;
				}
				else if (MouseManager.getInstance().getCurrentAction() == MouseManager.Action.MOVE_LABEL) {
					MoveLabelData moveData = (MoveLabelData) MouseManager.getInstance().getData();
					// Label drag: the offset changes by start minus current. With the start at
					// (50,50), the pointer at (60,45) and an original offset of (0,0), the new
					// offset is (-10,5).
					int deltaX = moveData.getStart().x - currentPos.x;
					int deltaY = moveData.getStart().y - currentPos.y;
					Relation rel = moveData.getRelation();
					rel.setLabelOffset(new Point(moveData.getOriginalLabelOffset().x + deltaX, moveData.getOriginalLabelOffset().y + deltaY));
					needRedraw = true;
				}
				else {				
					// Hover case: a fresh point is passed because findFromPoint converts its
					// argument in place.
					Drawable item = findFromPoint(new Point(evt.x, evt.y));
					if (item != null) {
		    			Point itemPos = item.getPosition();
		    			// Unlike in mouseDown, relativePos here is the pointer minus the item
		    			// position.
		    			Point relativePos = new Point(currentPos.x - itemPos.x, currentPos.y - itemPos.y);
		    			// The hover target is cleared before the item's onMouseMove, so only the
		    			// item under the pointer can set it again.
		    			MouseManager.getInstance().setCurrentHover(null);
						item.onMouseMove(new DiagramMouseEvent(DiagramCanvas.this, relativePos, currentPos));
		    			needRedraw = true;
					}
				}
				if (needRedraw) {
					redraw();
				}
			}
		});
		
		addMouseWheelListener(new MouseWheelListener() {			
			@Override
			public void mouseScrolled(MouseEvent evt) {
				// Ctrl+wheel zooms: a positive count zooms in, anything else zooms out.
				if ((evt.stateMask & SWT.CTRL) != 0) {
					if (evt.count > 0) {
						zoomIn();
					}
					else {
						zoomOut();
					}
				}
				else {
					ScrollBar bar = getVerticalBar();
					// Plain wheel scrolls vertically by increment times count: with increment 15
					// and count -3, yoffset 100 becomes 55. With Shift the horizontal offset moves
					// the opposite way, so xoffset 100 becomes 145.
					int pos = yoffset;
					pos += bar.getIncrement() * evt.count;
					if ((evt.stateMask & SWT.SHIFT) != 0) {
						bar = getHorizontalBar();
						pos = xoffset;
						pos -= bar.getIncrement() * evt.count;
					}
					// Offsets are clamped at 0 here; the upper bound comes from the scroll bars
					// that draw resets through updateScrollers.
					pos = Math.max(0, pos);
					if ((evt.stateMask & SWT.SHIFT) != 0) {
						xoffset = pos;
					}
					else {
						yoffset = pos;
					}
					redraw();
				}
			}
		});
		
		// The drop target and scroll bar listeners are installed last, after all the input
		// listeners.
		registerDropTarget();
		initScrollBars();
		redraw();
		update();
	}

	/**
	 * Created once per canvas, so onClose can remove the same instance that bind adds.
	 */
	ContextUpdateNeededListener contextListener = () -> {
		determineCommanderContexts();
	};
	
	/**
	 * Maps ribbon command keys to this canvas's handlers. For the selected_* keys, the event's
	 * data carries the chosen Color or the line style or weight as an Integer.
	 */
	private void bind() {

		UI.Instance.getContextNeededListeners().add(contextListener);

		UI.Instance.bind("cmd_diagram_style_fill", (evt) -> {
			styleFillSelection();
		});

		UI.Instance.bind("cmd_diagram_style_line", (evt) -> {
			styleLineSelection();
		});

		UI.Instance.bind("cmd_diagram_style_text", (evt) -> {
			styleTextSelection();
		});

		UI.Instance.bind("selected_cmd_diagram_style_text", (evt) -> {
			onTextColorChanged((Color) evt.data);
		});

		UI.Instance.bind("selected_cmd_diagram_style_fill", (evt) -> {
			onFillColorChanged((Color) evt.data);
		});

		UI.Instance.bind("selected_cmd_diagram_style_line", (evt) -> {
			onLineColorChanged((Color) evt.data);
		});

		UI.Instance.bind("selected_linestyle_selected", (evt) -> {
			onLineStyleChanged((Integer)evt.data);
		});

		UI.Instance.bind("selected_lineweight_selected", (evt) -> {
			onLineWeightChanged((Integer) evt.data);
		});

		UI.Instance.bind("cmd_diagram_restyle_clear", (evt) -> {
			onStyleClear();
		});
		
		UI.Instance.bind("cmd_diagram_restyle_others", (evt) -> {
			onStyleChangeOthers();
		});

		UI.Instance.bind("cmd_diagram_restyle_makedefault", (evt) -> {
			onStyleMakeDefault();
		});

		UI.Instance.bind("cmd_diagram_print", (evt) -> {
			print();
		});

		UI.Instance.bind("cmd_diagram_print_show_panel", (evt) -> {
			printShowPanel();
		});

		UI.Instance.bind("cmd_diagram_history_undo", (evt) -> {
			// Undo and redo go through this canvas's own Commander, followed by a repaint.
			getCommander().undo();
			redraw();
		});

		UI.Instance.bind("cmd_diagram_history_redo", (evt) -> {
			getCommander().redo();
			redraw();
		});

		UI.Instance.bind("cmd_selection_align_top", (evt) -> {
			onAlignTop();
		});

		UI.Instance.bind("cmd_selection_align_bottom", (evt) -> {
			onAlignBottom();
		});

		UI.Instance.bind("cmd_selection_align_right", (evt) -> {
			onAlignRight();
		});

		UI.Instance.bind("cmd_selection_align_left", (evt) -> {
			onAlignLeft();
		});

		UI.Instance.bind("cmd_selection_find", (evt) -> {
			onFindInExplorer();
		});

		UI.Instance.bind("cmd_selection_prop", (evt) -> {
			onProperties();
		});

		UI.Instance.bind("cmd_selection_del", (evt) -> {
			onDelete();
		});

		UI.Instance.bind("cmd_selection_routing_style_elbow", (evt) -> {
			// The selection routing commands pass true (selected relation only). The rerouteall
			// commands further down pass false and change every relation.
			changeRoutingStyle(true, ROUTING_TYPE_PATH);
		});
		
		UI.Instance.bind("cmd_selection_routing_style_straight", (evt) -> {
			changeRoutingStyle(true, ROUTING_TYPE_STRAIGHT);
		});
		
		UI.Instance.bind("cmd_selection_routing_style_centered", (evt) -> {
			changeRoutingStyle(true, ROUTING_TYPE_STRAIGHT_CENTERED);
		});
		
		UI.Instance.bind("cmd_selection_autoroute", (evt) -> {
			onAutoRoute();
		});
		
		UI.Instance.bind("cmd_selection_move_down", (evt) -> {
			moveDrawable(SWT.DOWN);
		});
		
		UI.Instance.bind("cmd_selection_move_up", (evt) -> {
			moveDrawable(SWT.UP);
		});
		
		UI.Instance.bind("cmd_selection_move_left", (evt) -> {
			moveDrawable(SWT.LEFT);
		});
		
		UI.Instance.bind("cmd_selection_move_right", (evt) -> {
			moveDrawable(SWT.RIGHT);
		});
				
		UI.Instance.bind("cmd_diagram_escape", (evt) -> {
			handleEscape();
		});

		UI.Instance.bind("cmd_diagram_select_next", (evt) -> {
			handleTab();
		});
		
		UI.Instance.bind("cmd_diagram_rerouteall_elbow", (evt) -> {
			changeRoutingStyle(false, ROUTING_TYPE_PATH);
		});
		
		UI.Instance.bind("cmd_diagram_rerouteall_straight", (evt) -> {
			changeRoutingStyle(false, ROUTING_TYPE_STRAIGHT);
		});
		
		UI.Instance.bind("cmd_diagram_rerouteall_centered", (evt) -> {
			changeRoutingStyle(false, ROUTING_TYPE_STRAIGHT_CENTERED);
		});
		
		UI.Instance.bind("cmd_diagram_zoom_in", (evt) -> {
			zoomIn();
		});
		
		UI.Instance.bind("cmd_diagram_zoom_out", (evt) -> {
			zoomOut();
		});
		
		UI.Instance.bind("cmd_diagram_zoom_restore", (evt) -> {
			zoomReset();
		});
		
		UI.Instance.bind("cmd_diagram_zoom_fit", (evt) -> {
			zoomFit();
		});
		
		UI.Instance.bind("cmd_diagram_trim", (evt) -> {
			// Trim resets the scroll offsets and shrinks the cached extent to the content.
			trimDiagram();
		});
		
		UI.Instance.bind("cmd_diagram_hide_connector_labels", (evt) -> {
			onToggleHideLabels();
		});

		UI.Instance.bind("cmd_diagram_hide_connectors", (evt) -> {
			onToggleAutohideConnectors();
		});

		UI.Instance.bind("cmd_diagram_export", (evt) -> {
			onExportAsPNG(null, null);
		});
	}
	
	/**
	 * Edits only the lead item; it does nothing when nothing is selected.
	 */
	private void onProperties() {
		if (selectedItems.size() > 0) {
			onEdit(selectedItems.get(0));
		}
	}

	/**
	 * The snapshot is recorded before the styles change. A null style is set on every selected
	 * item and on the selected relation.
	 */
	private void onStyleClear() {
		CmdDiagramModify cmd = new CmdDiagramModify(this, "Clear style");
		cmd.createDiagramSnapshot();
		commander.record(cmd);
		
		for (Drawable selection : selectedItems) {
			selection.setStyle(null);
		}
		if (selectedRelation != null) {
			selectedRelation.setStyle(null);
		}
		redraw();
	}

	/**
	 * Stores a copy of the selected style under the drawable's concrete class. Notes and entities
	 * added later through drop take their style from this map. With no relation selected, at least
	 * one item must be selected, because get(0) is read unconditionally.
	 */
	private void onStyleMakeDefault() {
		if (selectedRelation != null) {
			Style style = selectedRelation.getStyle();
			diagram.getDefaultStyles().put(selectedRelation.getClass(), new Style(style));
		}
		else {
			Stylable selected = (Stylable) selectedItems.get(0);
			Style style = selected.getStyle();
			diagram.getDefaultStyles().put(selected.getClass(), new Style(style));
		}
		redraw();
	}

	/**
	 * Copies the selected relation's or the lead item's style to every drawable of exactly the
	 * same class, including the selected one. Subclasses do not match, and a null style is copied
	 * as null.
	 */
	private void onStyleChangeOthers() {
		CmdDiagramModify cmd = new CmdDiagramModify(this, "Style others");
		cmd.createDiagramSnapshot();
		commander.record(cmd);
		
		if (selectedRelation != null) {
			Style style = selectedRelation.getStyle();
			for (Drawable d : getDiagram().getDrawables()) {
				if (d.getClass().equals(selectedRelation.getClass())) {
					d.setStyle(style != null ? new Style(style) : null);
				}
			}
		}
		else {
			Stylable selected = (Stylable) selectedItems.get(0);
			Style style = selected.getStyle();
			for (Drawable d : getDiagram().getDrawables()) {
				if (d.getClass().equals(selected.getClass())) {
					d.setStyle(style != null ? new Style(style) : null);
				}
			}
		}
		redraw();
	}

	/**
	 * Fill changes only selected items. The line and text color handlers below also apply to the
	 * selected relation.
	 */
	private void onFillColorChanged(Color color) {
		CmdDiagramModify cmd = new CmdDiagramModify(this, "Fill color");
		cmd.createDiagramSnapshot();
		commander.record(cmd);

		for (Drawable selection : selectedItems) {
			selection.setFill(color);
		}
		redraw();
		modellingCtl.setDirty(true);
	}

	/**
	 * Each style handler records a snapshot before changing anything, then repaints and marks the
	 * model dirty.
	 */
	private void onLineColorChanged(Color color) {
		CmdDiagramModify cmd = new CmdDiagramModify(this, "Line color");
		cmd.createDiagramSnapshot();
		commander.record(cmd);
		
		for (Drawable selection : selectedItems) {
			selection.setOutline(color);
		}
		if (selectedRelation != null) {
			selectedRelation.setOutline(color);
		}
		redraw();
		modellingCtl.setDirty(true);
	}

	private void onLineStyleChanged(Integer lineStyle) {
		CmdDiagramModify cmd = new CmdDiagramModify(this, "Line style");
		cmd.createDiagramSnapshot();
		commander.record(cmd);
		
		for (Drawable selection : selectedItems) {
			selection.setLineStyle(lineStyle);
		}
		if (selectedRelation != null) {
			selectedRelation.setLineStyle(lineStyle);
		}
		redraw();
		modellingCtl.setDirty(true);
	}

	private void onLineWeightChanged(Integer lineWeight) {
		CmdDiagramModify cmd = new CmdDiagramModify(this, "Line weight");
		cmd.createDiagramSnapshot();
		commander.record(cmd);
		
		for (Drawable selection : selectedItems) {
			selection.setLineWeight(lineWeight);
		}
		if (selectedRelation != null) {
			selectedRelation.setLineWeight(lineWeight);
		}
		redraw();
		modellingCtl.setDirty(true);
	}

	private void onTextColorChanged(Color color) {
		CmdDiagramModify cmd = new CmdDiagramModify(this, "Text color");
		cmd.createDiagramSnapshot();
		commander.record(cmd);

		for (Drawable selection : selectedItems) {
			selection.setTextColor(color);
		}
		if (selectedRelation != null) {
			selectedRelation.setTextColor(color);
		}

		redraw();
		modellingCtl.setDirty(true);
	}

	/**
	 * The three style commands differ only in the command key handed to the panel.
	 */
	private void styleFillSelection() {
		showStylePanel("cmd_diagram_style_fill");
	}

	private void styleLineSelection() {
		showStylePanel("cmd_diagram_style_line");
	}

	private void styleTextSelection() {
		showStylePanel("cmd_diagram_style_text");
	}

	protected void updateContexts() {
		// Every selection context is removed first and then re-added from the current state, so no
		// stale context survives a selection change.
		UI.Instance.removeContexts("cmd_global_cut", "cmd_global_copy", "cmd_global_paste");
		UI.Instance.removeContexts("ctx_diagram_relation_selected", "ctx_diagram_nonrelation_selected");
		UI.Instance.removeContexts("ctx_diagram_single_selection", "ctx_diagram_multiple_selections");
		UI.Instance.removeContexts("ctx_diagram_anyselection");
		
		if (canPaste()) {
			UI.Instance.addContext("cmd_global_paste");
		}
		if (selectedItems.size() > 0) {
			UI.Instance.addContexts("cmd_global_cut", "cmd_global_copy");
			UI.Instance.addContext("ctx_diagram_anyselection");
		}			
		// One item gives single+nonrelation, several give multiple, and no items with a selected
		// relation give single+relation+any. With nothing selected, only paste may stay enabled.
		if (selectedItems.size() == 1) {
			UI.Instance.addContext("ctx_diagram_single_selection");
			UI.Instance.addContext("ctx_diagram_nonrelation_selected");
		}
		else if (selectedItems.size() > 1) {
			UI.Instance.addContext("ctx_diagram_multiple_selections");
		}
		else {
			if (selectedRelation != null) {
				UI.Instance.addContext("ctx_diagram_single_selection");
				UI.Instance.addContext("ctx_diagram_relation_selected");
				UI.Instance.addContext("ctx_diagram_anyselection");
			}
		}
		// The ribbon is repainted so buttons that depend on the new contexts update at once.
		RibbonCanvas.Instance.redraw();
	}
	
	public Diagram getDiagram() {
		return diagram;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Drawable> getSelectedItems() {
		return selectedItems;
	}

	public Relation getSelectedRelation() {
		return selectedRelation;
	}

	/**
	 * Scrolls so that the dragged rectangle (in diagram units) stays visible, treating the point
	 * at rectangle plus grab offset as the pointer. Offsets are in screen pixels, so positions are
	 * scaled before comparison.
	 */
	private void autoScroll(Rectangle movedTo) {
		final int leeway = 5;
		int dragOffsetX = 0;
		int dragOffsetY = 0;
		if (dragOffset != null) {
			dragOffsetX = dragOffset.x;
			dragOffsetY = dragOffset.y;
		}

		Point movedXW = scalePoint(new Point(movedTo.x + dragOffsetX, 0), false);
		Point areaWidth = new Point(getClientArea().width + xoffset, 0);
		// Right edge, at scale 1 with a client width of 800 and xoffset 0: a rectangle at x=790
		// with a grab offset of 30 gives 820, a difference of 20 beyond the 5-pixel leeway, so
		// xoffset becomes 20.
		int xdiff = movedXW.x - areaWidth.x;
		if (xdiff > leeway) {
			xoffset += xdiff;
		}
		// Left edge: if the rectangle starts left of the visible area, the offset is set to its
		// scaled x (the subtraction reduces to that) and clamped at 0.
		if (movedTo.x * diagram.getScale() < xoffset) {
			xoffset -= xoffset - (movedTo.x * diagram.getScale());
			if (xoffset < 0) {
				xoffset = 0;
			}
		}

		// The vertical axis repeats the same two checks with height and yoffset.
		Point movedYW = scalePoint(new Point(0, movedTo.y + dragOffsetY), false);
		Point areaHeight = new Point(0, getClientArea().height + yoffset);
		int ydiff = movedYW.y - areaHeight.y;
		if (ydiff > leeway) {
			yoffset += ydiff;
		}
		if (movedTo.y * diagram.getScale() < yoffset) {
			yoffset -= yoffset - (movedTo.y * diagram.getScale());
			if (yoffset < 0) {
				yoffset = 0;
			}
		}
		updateScrollers();
	}
	
	/**
	 * Moves the whole selection so the lead item follows the given point. Pointer points are in
	 * control pixels; keyboard points are already in diagram units.
	 */
	private void moveDrawables(MouseEvent evt, boolean keyboard) {

		if (selectedItems.size() > 0) {
			int snap = Application.getInstance().getGlobalSettings().getDiagramSnapSize();
			// Keyboard moves pass diagram units, so only pointer positions are transformed.
			Point evtPt = keyboard ? new Point(evt.x, evt.y) : transformPoint(new Point(evt.x, evt.y), true);
			int offsetX = 0;
			int offsetY = 0;
			if (dragOffset != null) {
				offsetX = dragOffset.x;
				offsetY = dragOffset.y;
			}
			// The new lead position is the point minus the grab offset, clamped to non-negative
			// values.
			int x = Math.max(0, evtPt.x - offsetX);
			int y = Math.max(0, evtPt.y - offsetY);
			boolean shiftPressed = (evt.stateMask & SWT.SHIFT) != 0;
		
			if (snap > 1 && !shiftPressed) {
				// Snapping rounds up to the next multiple. With snap 10, 23 becomes 30 and 30
				// stays 30. Shift disables snapping.
				x = (int) (Math.ceil(x / (double) snap) * snap);
				y = (int) (Math.ceil(y / (double) snap) * snap);
			}
			Point pt = new Point(x, y);
			Drawable drawable = selectedItems.get(0);
			// delta is old minus new. A lead moved from (100,40) to (130,40) gives (-30,0), so
			// another item at (300,200) moves to (330,200).
			Point delta = new Point(drawable.getPosition().x - pt.x, drawable.getPosition().y - pt.y); 
			drawable.setPosition(pt.x, pt.y);
			// Move other drawables relative to first
			for (Drawable other : selectedItems) {
				if (other != drawable) {
					Point pos = other.getPosition(); 
					other.setPosition(pos.x - delta.x, pos.y - delta.y);
				}
			}
			Rectangle movedTo = drawable.getSizeLocation();
			if (!keyboard) {
				setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_HAND));
			}
			// handleArrowKeys tags its synthetic events with data -1, which skips autoscrolling
			// for keyboard moves.
			if (!(evt.data instanceof Long && ((Long)evt.data).longValue() == -1L)) {
				autoScroll(movedTo);
			}
			
			redraw();		
		}		
	}

	/**
	 * Time of the previous moveDrawable call, used for key-repeat acceleration.
	 */
	long lastMove = System.currentTimeMillis();
	float speedupFactor = 1;
	
	/**
	 * Moves every selected item one step. The step is the snap size (or 1) multiplied by
	 * speedupFactor and rounded down; the result is not snapped to the grid and Shift is not
	 * checked.
	 */
	public void moveDrawable(int direction) {
		long now = System.currentTimeMillis();
		// Calls within 200 ms of the previous one raise the factor by 0.1, up to 4; a longer pause
		// resets it to 1.
		if ((now - lastMove) <= 200) {
			speedupFactor = Math.min(4F, speedupFactor + 0.1F);
			System.out.println("f: " + speedupFactor);
		}
		else {
			speedupFactor = 1;
			System.out.println("f: " + speedupFactor);
		}
		lastMove = System.currentTimeMillis();
		for (Object obj : selectedItems) {
			int snap = Application.getInstance().getGlobalSettings().getDiagramSnapSize();
			float amount = 1;
			if (snap > 1) {
				amount = snap;
			}
			// With snap 10 and a factor of 1.3, each item moves 13 units.
			amount = (float) Math.floor(amount * speedupFactor);
			Drawable drawable = (Drawable) obj;
			int x = drawable.getPosition().x;
			int y = drawable.getPosition().y;
			switch (direction) {
				case SWT.UP:
					y-= amount;
					break;
				case SWT.DOWN:
					y += amount;
					break;
				case SWT.LEFT:
					x -= amount;
					break;
				case SWT.RIGHT:
					x += amount;
					break;
			}
			drawable.setPosition(x, y);
			// Runs for each item, so all drawables are laid out again and relations repositioned
			// after every individual move.
			layoutDrawables();
		}
		redraw();
	}

	/**
	 * Keyboard nudge for the lead item, with the rest of the selection following through
	 * moveDrawables. Ctrl with an arrow key calls the matching align handler instead of changing
	 * the target point.
	 */
	public void handleArrowKeys(int keyCode, int stateMask) {
		if (selectedItems.size() > 0) {
			boolean shiftPressed = (stateMask & SWT.SHIFT) != 0;
			boolean ctrlPressed = (stateMask & SWT.CTRL) != 0;
			int snap = Application.getInstance().getGlobalSettings().getDiagramSnapSize();
			int amount = 1;
			// The step is the snap size unless Shift is held. moveDrawables snaps again by
			// rounding up, so with snap 10 a lead at y=33 moving up by 10 lands on 30, not 23.
			if (snap > 1 && !shiftPressed) {
				amount = snap;
			}		
	        Drawable drawable = selectedItems.get(0);
	        Event evt = new Event();
	        evt.stateMask = stateMask;
	        evt.keyCode = keyCode;
	        evt.widget = DiagramCanvas.this;
	        MouseEvent mevt = new MouseEvent(evt);
	        // The -1 marker tells moveDrawables that this is a keyboard move, so it skips
	        // autoscrolling.
	        mevt.data = new Long(-1);
	        // The target starts at the lead item's diagram position; the switch below adjusts it.
	        mevt.x = drawable.getPosition().x;
	        mevt.y = drawable.getPosition().y;
			switch (evt.keyCode) {
				case SWT.ARROW_UP:
					if (ctrlPressed) {
						onAlignTop();
					}
					else {
						mevt.y -= amount;
					}
					break;
				case SWT.ARROW_DOWN:
					if (ctrlPressed) {
						onAlignBottom();
					}
					else {
						mevt.y += amount;
					}
					break;
				case SWT.ARROW_LEFT:
					if (ctrlPressed) {
						onAlignLeft();
					}
					else {
						mevt.x -= amount;
					}
					break;
				case SWT.ARROW_RIGHT:
					if (ctrlPressed) {
						onAlignRight();
					}
					else {
						mevt.x += amount;
					}
					break;
			}
			moveDrawables(mevt, true);
		}
	}

	/**
	 * Makes rel the only selection. A null argument changes nothing, which addEntity relies on
	 * when it adds no relation.
	 */
	private void selectRelation(Relation rel) {
		if (rel != null) {
			// clearSelection already deselects any previous relation and sets it to null.
			clearSelection();
			if (selectedRelation != null) {
				selectedRelation.onDeselect();
			}
			rel.onSelect();
			selectedRelation = rel;
			updateContexts();
		}
	}

	/**
	 * Registers the canvas as a move-drop target for text transfers. The dropped object is read
	 * from the application's DragDropManager, not from the event data, and each branch ends in
	 * accept or reject on that manager.
	 */
	private void registerDropTarget() {
		
		DropTarget dt = new DropTarget(this, DND.DROP_MOVE);
		dt.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dt.addDropListener(new DropTargetListener(){
			@Override
			public void dragEnter(DropTargetEvent evt) {
			}

			@Override
			public void dragLeave(DropTargetEvent evt) {
			}

			@Override
			public void dragOperationChanged(DropTargetEvent evt) {
			}

			@Override
			public void dragOver(DropTargetEvent evt) {

			}

			@Override
			public void drop(DropTargetEvent evt) {
				try {
					Diagram diagram = getDiagram();
					DragDropManager mgr = Application.getInstance().getDragDropManager();
					Object obj = mgr.getUserData();
					// A string becomes a note: the user edits its text first, and cancelling the
					// dialog rejects the drop.
					if (obj != null && obj instanceof String) {
						String val = (String)obj;
						TextInputDialog txtDlg = new TextInputDialog(getShell(), "Add note", "Text on note", val);
						val = (String)txtDlg.open();
						if (val != null) {
							// Display coordinates become control pixels and then, in place,
							// diagram units.
							Point pos = toControl(evt.x, evt.y);
							transformPoint(pos, true);
							mgr.setUserData(val);
							Note note = new Note(val);
							note.setStyle(diagram.getDefaultStyles().get(Note.class));
							note.setUserData(val);
							note.setPosition(pos.x, pos.y);
							// The new note uses the diagram's default Note style and goes through
							// the commander, so adding it can be undone.
							CmdAddDrawable cmd = new CmdAddDrawable(DiagramCanvas.this, note);
							commander.execute(cmd);
							mgr.accept(DiagramCanvas.this);
							forceFocus();
							redraw();
						}
						else {
							mgr.reject(null);
						}
					}
					else if (obj != null && obj instanceof InterfaceInfo) {
						InterfaceInfo sinfo = (InterfaceInfo)obj;
						// Only new interfaces can be dropped. The name must not already be a
						// lower-cased key in the model's objectsByName, and the new interface is
						// registered under that key. It is added to the drawables directly, not
						// through the commander, and the model is marked changed.
						if (mgr.isNewObject()) {
							InterfaceEditDlg dlg = new InterfaceEditDlg(getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
							sinfo.setName("NewInterface");
							dlg.setInfo(sinfo, modellingCtl.getModel().getMetaModel(), modellingCtl.getDialect());
							// The dialog returns null when cancelled, which rejects the drop.
							sinfo = (InterfaceInfo) dlg.open();
							if (sinfo == null) {
								mgr.reject(null);
								return;
							}
							// The name check lower-cases the name, so two interfaces whose names
							// differ only by case conflict.
							if (!modellingCtl.getModel().getMetaModel().getObjectsByName().containsKey(sinfo.getName().toLowerCase())) {
								mgr.setUserData(sinfo);
								Interface iface = new Interface();
								iface.setUserData(sinfo);
								Point pos = toControl(evt.x, evt.y);
								transformPoint(pos, true);
								iface.setPosition(pos.x, pos.y);
								diagram.getDrawables().add(iface);
								modellingCtl.getModel().getMetaModel().getObjectsByName().put(sinfo.getName().toLowerCase(), sinfo);
								modellingCtl.setDirty(true);
								mgr.accept(DiagramCanvas.this);
								forceFocus();
								redraw();
								update();
							}
							else {
								mgr.reject("An interface with the specified name already exists");
							}
						}
						else {
							mgr.reject("Only new interfaces can be added to diagram");
						}
					}
					else if (obj != null && obj instanceof ForeignKeyInfo) {
						// Dropping a new foreign key only starts the two-click flow. It must land
						// on an entity, which becomes the source, and the next mouseDown on a
						// table names the target.
						ForeignKeyInfo fkey = (ForeignKeyInfo) obj;
						if (mgr.isNewObject()) {								
							Point pos = toControl(evt.x, evt.y);
							Drawable d = findFromPoint(pos);
							if (d instanceof Entity) {
								mgr.accept(DiagramCanvas.this);
								forceFocus();
								// This position is stored in control pixels, without the diagram
								// transform applied to other points.
								posForeignKeyStart = pos;
								sourceDrawable = d;
							}
							else {
								mgr.reject(null);
							}
						}
						else {
							mgr.reject("Can only drop new relations on diagram");
						}
					}
					else if (obj != null && obj instanceof TableInfo) {
						TableInfo tinfo = (TableInfo) obj;
						// New objects are edited first: tables in the table dialog, views in the
						// view dialog; any other kind is rejected. Existing objects dragged from
						// the model skip the dialog.
						if (mgr.isNewObject()) {
							if (tinfo.isTable()) {
								TableEditDlg dlg = new TableEditDlg(getShell());
								dlg.setInfo(modellingCtl, modellingCtl.getModel().getMetaModel(), tinfo, null, true, false);
								tinfo = (TableInfo) dlg.open();
							}
							else if (tinfo.isView()) {
								ViewEditDlg dlg = new ViewEditDlg(getShell());
								dlg.setInfo(modellingCtl, modellingCtl.getModel().getMetaModel(), tinfo, true);
								tinfo = (TableInfo) dlg.open();
							}
							else {
								tinfo = null;
							}
							if (tinfo == null) {
								mgr.reject(null);
								return;
							}
							mgr.setUserData(tinfo);
						}
						// The check compares instances, not names. If the object is already drawn,
						// that drawable is selected and the drop is rejected.
						boolean alreadyOnDiagram = false;
						for (Drawable d : diagram.getDrawables()) {
							if (d.getUserData() == tinfo) {
								clearSelection();
								if (d instanceof IMarkable) {
									addSelection(d);
								}
								alreadyOnDiagram = true;
								break;
							}
						}
						if (!alreadyOnDiagram) {
							Point pos = toControl(evt.x, evt.y);
							pos = transformPoint(new Point(pos.x, pos.y), true);
							Entity entity = new Entity();
							entity.setStyle(diagram.getDefaultStyles().get(Entity.class));
							entity.setUserData(tinfo);
							entity.setPosition(pos.x, pos.y);
							// Added through the commander, so the new entity can be undone.
							CmdAddDrawable cmd = new CmdAddDrawable(DiagramCanvas.this, entity);
							commander.execute(cmd);
							mgr.accept(DiagramCanvas.this);
							forceFocus();
							redraw();
							modellingCtl.setDirty(true);
						}
						else {
							mgr.reject("Object is already on the diagram");
						}
					}
				}
				catch (Throwable ex) {
					// Any failure, including an Error, is shown to the user rather than propagated
					// to SWT's drop handling.
					UIExceptionHandler.showException(ex);
				}
			}

			@Override
			public void dropAccept(DropTargetEvent evt) {
				
			}});
	}	

	/**
	 * Places several tables on the diagram in rows of up to 20, left to right, with a gap of 10.
	 * The work runs later on the UI thread through asyncExec.
	 */
	public void addEntity(final ArrayList<TableInfo> entities) {
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
			    final int ENTITY_GAP = 10;
			    final int MAX_ENTITIES_ROW = 20;
				int entityWidth = 0;
				int nofRows = 0;
				
				// Each row starts below the lowest existing entity, so entities added earlier push
				// later rows further down.
				Point pos = getNewPosition();
				for (TableInfo tinfo : entities) {
					if (nofRows >= MAX_ENTITIES_ROW) {
						pos = getNewPosition();
						entityWidth = 0;
						nofRows = 0;
					}
					Entity entity = new Entity();
					entity.setStyle(diagram.getDefaultStyles().get(Entity.class));
					entity.setUserData(tinfo);
					// With widths 120 and 80, the first three entities start at x = 25, 155 and
					// 245.
					entity.setPosition(pos.x + entityWidth, pos.y);
					diagram.getDrawables().add(entity);
					// After each entity, every model foreign key that is not drawn yet gets a
					// relation. The last relation added this way is selected.
					Collection<ForeignKeyInfo> fkeys = modellingCtl.getModel().getMetaModel().getForeignKeys();
					Relation rel = null;
					for (ForeignKeyInfo fk : fkeys) {
						if (diagram.findDrawable(fk) == null) {
							rel = diagram.addRelation(fk);
						}
					}
					forceFocus();
					// Relations are repositioned and the canvas repainted once per entity, not
					// once for the whole batch.
					diagram.positionRelations();
					selectRelation(rel);
					redraw();
					update();
					entityWidth += entity.getSizeLocation().width + ENTITY_GAP;
					nofRows++;
					modellingCtl.setDirty(true);
				}
			}
		});
	}
	
	/**
	 * Deletes the entity and whatever drawables deleteEntity returns alongside it. Because the
	 * removal has already happened, the command is recorded rather than executed.
	 */
	public void removeEntity(Entity entity) {
		ArrayList<Drawable> removed = diagram.deleteEntity((ObjectInfo) entity.getUserData());
		CmdRemoveDrawables cmd = new CmdRemoveDrawables(this, removed);
		commander.record(cmd);
		modellingCtl.setDirty(true);
		redraw();
	}

	/**
	 * Lays out the drawable again after its model object changed; the caller is responsible for
	 * repainting.
	 */
	public void updateDrawable(MetaInfo object) {
		Drawable drawable = diagram.findDrawable(object);
		if (drawable != null) {
			drawable.layout();
		}
	}
	
	public void setDiagram(Diagram diagram) {
		this.diagram = diagram;
	}
	
	/**
	 * Position for a new row: 25 units from the left and 25 below the lowest entity's bottom edge.
	 * An entity bottom at 300 gives (25,325), and a diagram without entities gives (25,25).
	 */
	protected Point getNewPosition() {
		int edgeMargin = 25;
		int y = 0;
		for (Drawable drawable : diagram.getDrawables()) {
			if (drawable instanceof Entity) {
				y = Math.max(y, drawable.getPosition().y + drawable.getSize().y);
			}
		}
		return new Point(edgeMargin, y + edgeMargin);
	}
	
	/**
	 * Advances the selection through the drawables list. With exactly one selected item, the next
	 * markable drawable after it is selected, or none if it was the last.
	 */
	public void handleTab() {
		Drawable selected = null;
		if (selectedItems.size() == 1) {
			selected = selectedItems.get(0);
			clearSelection();
			boolean seenCurrentSelection = false;
			for (Drawable drawable : diagram.getDrawables()) {
				if (drawable == selected) {
					seenCurrentSelection = true;
				}
				else if (seenCurrentSelection && drawable instanceof IMarkable) {
					addSelection(drawable);
					break;
				}
			}
		}
		else {
			// With no selection or several selected items, the first markable drawable is
			// selected.
			clearSelection();
			Drawable firstMarkable = null;
			for (Drawable drawable : diagram.getDrawables()) {
				if (drawable instanceof IMarkable) {
					firstMarkable = drawable;
					break;
				}
			}
			if (firstMarkable != null) {
				addSelection(firstMarkable);
			}
		}
		redraw();
	}
	
	public Commander getCommander() {
		return commander;
	}
	
	/**
	 * Shows the drawable menu when the point is over a drawable and the diagram menu otherwise.
	 */
	protected void onShowContextMenu(Point pt) {
		Menu menu = null;

		// findFromPoint converts pt in place to diagram units.
		Drawable drawable = findFromPoint(pt);
		if (drawable != null) {
			if (ctxMenuDrawable == null) {
				ctxMenuDrawable = createDrawableMenu(this);
			}
			menu = ctxMenuDrawable;
		}
		else {
			if (ctxMenuDiagram == null) {
				ctxMenuDiagram = createDiagramMenu();
			}
			menu = ctxMenuDiagram;
		}
		// Converts pt back to control pixels, because the hit test changed it, before turning it
		// into display coordinates.
		transformPoint(pt, false);
		menu.setLocation(toDisplay(pt));
		menu.setVisible(true);
	}

	public void changeRoutingStyle(boolean selectedRelationOnly, int routingStyle) {
		// Only the selected-relation case goes through the commander and can be undone. When no
		// relation is selected, a request for the selected relation takes the diagram-wide path
		// with its confirmation prompt.
		if (selectedRelationOnly && selectedRelation != null) {
			CmdChangeRoutingStyle cmd = new CmdChangeRoutingStyle(DiagramCanvas.this, diagram, selectedRelation, routingStyle);
			commander.execute(cmd);
		}
		else {
			if (SWT.YES == MessageDialog.showYesNo("Routing style", "", 
				"Are you sure you want to update the routing style on all relations in the diagram?" +
				"\n\nThis action can not be undone.", MessageDialog.MESSAGETYPE_WARNING)) {
				
				diagram.updateAllRoutingStyles(routingStyle);
				
			}
		}
		redraw();
	}

	/**
	 * Builds a radio menu with the three routing styles. A Menu parent gives a cascading submenu
	 * and a Control parent gives a popup; each item stores its style constant as data.
	 */
	protected Menu createRoutingStyleContextMenu(Object parent, boolean updateSelectedRelation) {
		Menu ctxMenu;
		if (parent instanceof Menu) {
			ctxMenu = new Menu((Menu)parent);
		}
		else {
			ctxMenu = new Menu((Control)parent);
		}
		MenuItem miLineElbow = new MenuItem(ctxMenu, SWT.RADIO);
		miLineElbow.setSelection(false);
		miLineElbow.setData(ROUTING_TYPE_PATH);
		miLineElbow.setText("Elbow");
		miLineElbow.setEnabled(true);
		miLineElbow.setImage(UI.Instance.getImage("img_diagram_route_path"));
		miLineElbow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// SWT fires selection events on radio items both when they are checked and when
				// they are unchecked, so only the newly checked item acts.
				if (((MenuItem) evt.widget).getSelection()) {
					changeRoutingStyle(updateSelectedRelation, ROUTING_TYPE_PATH);
				}
			}
		});

		MenuItem miLineStraight = new MenuItem(ctxMenu, SWT.RADIO);
		miLineStraight.setData(ROUTING_TYPE_STRAIGHT);
		miLineStraight.setSelection(false);
		miLineStraight.setText("Straight line");
		miLineStraight.setEnabled(true);
		miLineStraight.setImage(UI.Instance.getImage("img_diagram_route_straight"));
		miLineStraight.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				if (((MenuItem) evt.widget).getSelection()) {
					changeRoutingStyle(updateSelectedRelation, ROUTING_TYPE_STRAIGHT);
				}
			}
		});

		MenuItem miLineCentered = new MenuItem(ctxMenu, SWT.RADIO);
		miLineCentered.setData(ROUTING_TYPE_STRAIGHT_CENTERED);
		miLineCentered.setSelection(false);
		miLineCentered.setText("Centered line");
		miLineCentered.setEnabled(true);
		miLineCentered.setImage(UI.Instance.getImage("img_diagram_route_centered"));
		miLineCentered.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				if (((MenuItem) evt.widget).getSelection()) {
					changeRoutingStyle(updateSelectedRelation, ROUTING_TYPE_STRAIGHT_CENTERED);
				}
			}
		});

		// On each show, the check mark follows the selected relation's style in the per-relation
		// menu, and the diagram's routing style otherwise.
		ctxMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent evt) {
				int style = 0;
				if (selectedRelation != null && updateSelectedRelation) {
					style = selectedRelation.getRoutingStyle();
				}
				else {
					style = diagram.getRoutingStyle();
				}
				for (MenuItem mi : ctxMenu.getItems()) {
					mi.setSelection(((Integer)mi.getData()).intValue() == style);
				}
			}
		});
		return ctxMenu;
	}

	/**
	 * Builds the drawable context menu on this canvas. All items start disabled, and menuShown
	 * enables them for the current selection.
	 */
	protected Menu createDrawableMenu(Object parent) {
        Menu ctxMenuDrawable = new Menu(this);
		MenuItem ctxItemAutoRoute = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxItemAutoRoute.setText("Auto route");
		ctxItemAutoRoute.setEnabled(false);
		ctxItemAutoRoute.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				autoRoute(selectedRelation, lastMouseDownPos);
			}
		});
		MenuItem routingStyleMnu = new MenuItem(ctxMenuDrawable, SWT.CASCADE);
		routingStyleMnu.setText("Routing style");
		Menu mnuRoutingStyleSubMenu = createRoutingStyleContextMenu(ctxMenuDrawable, true);
		routingStyleMnu.setMenu(mnuRoutingStyleSubMenu);
		
		new MenuItem(ctxMenuDrawable, SWT.SEPARATOR);		
		MenuItem ctxItemEdit = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxItemEdit.setText("Properties...\tDouble click");
		ctxItemEdit.setEnabled(false);
		ctxItemEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// Enabled only when exactly one item is selected, so get(0) is always valid here.
				onEdit(selectedItems.get(0));
			}
		});

		MenuItem ctxItemDelete = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxItemDelete.setText("Delete");
		ctxItemDelete.setEnabled(false);
		ctxItemDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onDelete();
			}
		});

		MenuItem ctxItemSync = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxItemSync.setText("Find in Model Explorer\tCtrl+Alt+F");
		ctxItemSync.setEnabled(false);
		ctxItemSync.setImage(UI.Instance.getImage("img_selection_find"));
		ctxItemSync.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onFindInExplorer();
			}
		});

		new MenuItem(ctxMenuDrawable, SWT.SEPARATOR);		
		MenuItem ctxItemCopy = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxItemCopy.setText("Copy\tCtrl+C");
		ctxItemCopy.setEnabled(false);
		ctxItemCopy.setImage(UI.Instance.getImage("img_clipboard_copy"));
		ctxItemCopy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCopy();
			}
		});
		
		MenuItem ctxItemCut = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxItemCut.setText("Cut\tCtrl+X");
		ctxItemCut.setEnabled(false);
		ctxItemCut.setImage(UI.Instance.getImage("img_clipboard_cut"));
		ctxItemCut.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCut();
			}
		});
		
		MenuItem ctxItemPaste = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxItemPaste.setText("Paste\tCtrl+V");
		ctxItemPaste.setEnabled(false);
		ctxItemPaste.setImage(UI.Instance.getImage("img_clipboard_paste"));
		ctxItemPaste.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onPaste();
			}
		});
		
		new MenuItem(ctxMenuDrawable, SWT.SEPARATOR);		
		MenuItem ctxItemAlignTop = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxItemAlignTop.setText("Align top\tCtrl+Up");
		ctxItemAlignTop.setEnabled(false);
		ctxItemAlignTop.setImage(UI.Instance.getImage("img_selection_align_top"));
		ctxItemAlignTop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onAlignTop();
			}
		});
		MenuItem ctxAlignBottom = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxAlignBottom.setText("Align bottom\tCtrl+Down");
		ctxAlignBottom.setEnabled(false);
		ctxAlignBottom.setImage(UI.Instance.getImage("img_selection_align_bottom"));
		ctxAlignBottom.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onAlignBottom();
			}
		});
		MenuItem ctxItemAlignLeft = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxItemAlignLeft.setText("Align left\tCtrl+Left");
		ctxItemAlignLeft.setEnabled(false);
		ctxItemAlignLeft.setImage(UI.Instance.getImage("img_selection_align_left"));
		ctxItemAlignLeft.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onAlignLeft();
			}
		});
		MenuItem ctxItemAlignRight = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxItemAlignRight.setText("Align right\tCtrl+Right");
		ctxItemAlignRight.setEnabled(false);
		ctxItemAlignRight.setImage(UI.Instance.getImage("img_selection_align_right"));
		ctxItemAlignRight.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onAlignRight();
			}
		});
		
		new MenuItem(ctxMenuDrawable, SWT.SEPARATOR);		

		MenuItem ctxMoveUp = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxMoveUp.setText("Move up\tAlt+Up");
		ctxMoveUp.setEnabled(false);
		ctxMoveUp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// The move items pass a state mask of 0, so they step by the snap size like
				// unshifted arrow keys.
				handleArrowKeys(SWT.ARROW_UP, 0);
			}
		});
		MenuItem ctxMoveDown = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxMoveDown.setText("Move down\tAlt+Down");
		ctxMoveDown.setEnabled(false);
		ctxMoveDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				handleArrowKeys(SWT.ARROW_DOWN, 0);
			}
		});
		MenuItem ctxMoveRight = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxMoveRight.setText("Move right\tAlt+Right");
		ctxMoveRight.setEnabled(false);
		ctxMoveRight.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				handleArrowKeys(SWT.ARROW_RIGHT, 0);
			}
		});
		MenuItem ctxMoveLeft = new MenuItem(ctxMenuDrawable, SWT.NONE);
		ctxMoveLeft.setText("Move left\tAlt+Left");
		ctxMoveLeft.setEnabled(false);
		ctxMoveLeft.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				handleArrowKeys(SWT.ARROW_LEFT, 0);
			}
		});
		
		// Delete and Find need one item or a selected relation, alignment needs several items, and
		// Move needs exactly one item.
		ctxMenuDrawable.addMenuListener(new MenuListener() {			
			@Override
			public void menuShown(MenuEvent evt) {
				ctxItemEdit.setEnabled(selectedItems.size() == 1);
				ctxItemDelete.setEnabled(selectedItems.size() == 1 || selectedRelation != null);
				ctxItemSync.setEnabled(selectedItems.size() == 1 || selectedRelation != null);
				ctxItemAlignLeft.setEnabled(selectedItems.size() > 1);
				ctxItemAlignRight.setEnabled(selectedItems.size() > 1);
				ctxItemAlignTop.setEnabled(selectedItems.size() > 1);
				ctxAlignBottom.setEnabled(selectedItems.size() > 1);
				ctxItemCopy.setEnabled(canCopy());
				ctxItemCut.setEnabled(canCut());
				ctxItemPaste.setEnabled(canPaste());
				ctxItemAutoRoute.setEnabled(selectedRelation != null);
				routingStyleMnu.setEnabled(selectedRelation != null);
				ctxMoveUp.setEnabled(selectedItems.size() == 1);
				ctxMoveDown.setEnabled(selectedItems.size() == 1);
				ctxMoveRight.setEnabled(selectedItems.size() == 1);
				ctxMoveLeft.setEnabled(selectedItems.size() == 1);
			}
			@Override
			public void menuHidden(MenuEvent evt) {
			}
		});
		return ctxMenuDrawable;
	}
		
	/**
	 * A selected relation takes precedence over the item selection; with neither, nothing happens.
	 */
	public void onFindInExplorer() {
		if (selectedRelation != null) {
			modellingCtl.selectItemInContentTree(selectedRelation);
		}
		else if (selectedItems.size() > 0) {
			modellingCtl.selectItemInContentTree(selectedItems.get(0));
		}
	}
	
	/**
	 * Align handlers take the snapshot before moving anything and then execute the command. With
	 * an empty selection the loops do nothing.
	 */
	public void onAlignTop() {
		CmdDiagramModify cmd = new CmdDiagramModify(this, "Align top");
		cmd.createDiagramSnapshot();
		int topMost = Integer.MAX_VALUE;
		
		for (Drawable selected : selectedItems) {
			topMost = Math.min(topMost, selected.getPosition().y);
		}
		for (Drawable selected : selectedItems) {
			selected.setPosition(selected.getPosition().x, topMost);
		}		
		commander.execute(cmd);
	}
	
	public void onAlignBottom() {
		CmdDiagramModify cmd = new CmdDiagramModify(this, "Align bottom");
		cmd.createDiagramSnapshot();
		// Align bottom matches bottom edges. With A at y=40, h=100 (bottom 140) and B at y=60,
		// h=50, B moves to y=90.
		int bottomMost = 0;
		
		for (Drawable selected : selectedItems) {
			bottomMost = Math.max(bottomMost, selected.getPosition().y + selected.getSize().y);
		}
		for (Drawable selected : selectedItems) {
			selected.setPosition(selected.getPosition().x, bottomMost - selected.getSize().y);
		}
		commander.execute(cmd);
	}
	
	public void onAlignLeft() {
		CmdDiagramModify cmd = new CmdDiagramModify(this, "Align left");
		cmd.createDiagramSnapshot();
		int leftMost = Integer.MAX_VALUE;
		
		for (Drawable selected : selectedItems) {
			leftMost = Math.min(leftMost, selected.getPosition().x);
		}
		for (Drawable selected : selectedItems) {
			selected.setPosition(leftMost, selected.getPosition().y);
		}
		commander.execute(cmd);
	}
	
	/**
	 * Align right matches right edges, computed as x plus width, in the same way.
	 */
	public void onAlignRight() {
		CmdDiagramModify cmd = new CmdDiagramModify(this, "Align right");
		cmd.createDiagramSnapshot();
		int rightMost =0 ;
		
		for (Drawable selected : selectedItems) {
			rightMost = Math.max(rightMost, selected.getPosition().x + selected.getSize().x);
		}
		for (Drawable selected : selectedItems) {
			selected.setPosition(rightMost - selected.getSize().x, selected.getPosition().y);
		}
		commander.execute(cmd);
	}

	/**
	 * Builds the empty-area context menu. Undo and redo labels are rebuilt from the commander each
	 * time the menu opens.
	 */
	protected Menu createDiagramMenu() {

        Menu mnuDiagram = new Menu(DiagramCanvas.this);
				
		final MenuItem undoItem = new MenuItem(mnuDiagram, SWT.NONE);
		undoItem.setText("Undo\tCtrl+z");
		undoItem.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
		    	getCommander().undo();
	    		redraw();
		    }
		});

		final MenuItem redoItem = new MenuItem(mnuDiagram, SWT.NONE);
		redoItem.setText("Redo\tCtrl+y");
		redoItem.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
		    	getCommander().redo();
	    		redraw();
		    }
		});
		
		new MenuItem(mnuDiagram, SWT.SEPARATOR);		
		MenuItem ctxItemPaste = new MenuItem(mnuDiagram, SWT.NONE);
		ctxItemPaste.setText("Paste\tCtrl+V");
		ctxItemPaste.setEnabled(false);
		ctxItemPaste.setImage(UI.Instance.getImage("img_clipboard_paste"));
		ctxItemPaste.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onPaste();
			}
		});
		
		new MenuItem(mnuDiagram, SWT.SEPARATOR);		

		// Zoom
		MenuItem zoomInItem = new MenuItem(mnuDiagram, SWT.NONE);
		zoomInItem.setText("Zoom in\tCtrl +");
		zoomInItem.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
		    	zoomIn();
		    }
		});
		MenuItem zoomOutItem = new MenuItem(mnuDiagram, SWT.NONE);
		zoomOutItem.setText("Zoom out\tCtrl -");
		zoomOutItem.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
		    	zoomOut();
		    }
		});
		MenuItem fitItem = new MenuItem(mnuDiagram, SWT.NONE);
		fitItem.setText("Zoom to fit\tCtrl+f");
		fitItem.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
				zoomFit();
		    }
		});
		MenuItem normalItem = new MenuItem(mnuDiagram, SWT.NONE);
		normalItem.setText("Normal zoom\tCtrl+0");
		normalItem.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
		    	zoomReset();
		    }
		});

		MenuItem clearItem = new MenuItem(mnuDiagram, SWT.NONE);
		clearItem.setText("Clear selection\tEsc");
		clearItem.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
				handleEscape();
		    }
		});		

		MenuItem tabItem = new MenuItem(mnuDiagram, SWT.NONE);
		tabItem.setText("Select next\tF9");
		tabItem.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
				handleTab();
		    }
		});		
		
		new MenuItem(mnuDiagram, SWT.SEPARATOR);		
		MenuItem routingStyleMnu = new MenuItem(mnuDiagram, SWT.CASCADE);
		routingStyleMnu.setText("Automatically position relations");
		routingStyleMnu.setMenu(createRoutingStyleContextMenu(mnuDiagram, false));
		
		new MenuItem(mnuDiagram, SWT.SEPARATOR);		
		MenuItem trimItem = new MenuItem(mnuDiagram, SWT.NONE);
		trimItem.setText("Trim diagram to fit content");
		trimItem.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
				trimDiagram();
		    }
		});		
		
		new MenuItem(mnuDiagram, SWT.SEPARATOR);		
		final MenuItem hideLabelsItem = new MenuItem(mnuDiagram, SWT.CHECK);
		hideLabelsItem.setText("Hide connector labels");
		hideLabelsItem.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
				onToggleHideLabels();
		    }
		});		

		final MenuItem hideConnectorsItem = new MenuItem(mnuDiagram, SWT.CHECK);
		hideConnectorsItem.setText("Hide connectors");
		hideConnectorsItem.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
				onToggleAutohideConnectors();
		    }
		});		
		
		new MenuItem(mnuDiagram, SWT.SEPARATOR);		
		MenuItem expandItem = new MenuItem(mnuDiagram, SWT.NONE);
		expandItem.setText("Show/hide model content tree");
		expandItem.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
				onExpandDiagram();
		    }
		});		
		
		mnuDiagram.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				// The check items show the diagram's current flags, because the toggles can also
				// be changed from the ribbon.
				hideLabelsItem.setSelection(diagram.getHideLabels());
				hideConnectorsItem.setSelection(diagram.isAutoHideConnectors());

				String undoDesc = commander.getUndoDescription();
				if (undoDesc != null) {
					undoItem.setText("Undo " + undoDesc + "\tCtrl+z");
					undoItem.setEnabled(true);
				}
				else {
					undoItem.setText("Undo");
					undoItem.setEnabled(false);
				}
				String redoDesc = commander.getRedoDescription();
				if (redoDesc != null) {
					redoItem.setText("Redo " + redoDesc + "\tCtrl+y");
					redoItem.setEnabled(true);
				}
				else {
					redoItem.setText("Redo");
					redoItem.setEnabled(false);
				}
				ctxItemPaste.setEnabled(canPaste());
			}
		});
		
		return mnuDiagram;
	}

	/**
	 * Enables the ribbon undo and redo commands only while a diagram is active and the commander
	 * has history in that direction. Otherwise it restores the generic descriptions and removes
	 * the contexts.
	 */
	public void determineCommanderContexts() {
		String undoDesc = commander.getUndoDescription();
		boolean active = UI.Instance.inContext("ctx_diagram_active");
		if (active && undoDesc != null) {
			UI.Instance.getByKey("btn_diagram_undo").getBinding().setDescription("Undo " + undoDesc);
			UI.Instance.addContext("cmd_diagram_history_undo");
		}
		else {
			UI.Instance.getByKey("btn_diagram_undo").getBinding().setDescription("Undo last diagram change");
			UI.Instance.removeContext("cmd_diagram_history_undo");
		}
		String redoDesc = commander.getRedoDescription();
		if (active && redoDesc != null) {
			UI.Instance.getByKey("btn_diagram_redo").getBinding().setDescription("Redo " + redoDesc);
			UI.Instance.addContext("cmd_diagram_history_redo");
		}
		else {
			UI.Instance.getByKey("btn_diagram_redo").getBinding().setDescription("Redo last diagram change");
			UI.Instance.removeContext("cmd_diagram_history_redo");
		}
		// Tooltips on both buttons are cleared after their descriptions change.
		UI.Instance.getByKey("btn_diagram_undo").setTooltip(null);
		UI.Instance.getByKey("btn_diagram_redo").setTooltip(null);
		RibbonCanvas.Instance.redraw();
	}	
	
	private void initScrollBars()
	{		
		SelectionListener barListener = new SelectionAdapter()
		{			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Scroll bar selections are copied into the offsets, which transformPoint and draw
				// then use.
				if(e.widget.equals(getHorizontalBar()))
					xoffset = getHorizontalBar().getSelection();
				else if(e.widget.equals(getVerticalBar()))
					yoffset = getVerticalBar().getSelection();				
				
				redraw();
			}
		};
		
		
		getHorizontalBar().addSelectionListener(barListener);
		getVerticalBar().addSelectionListener(barListener);
		
		getVerticalBar().setIncrement(SCROLL_INCREMENT);
		getHorizontalBar().setIncrement(SCROLL_INCREMENT);
	}
	
	/**
	 * Extent in unscaled units: the largest of the client area and every drawable's bottom-right
	 * corner plus a 25 margin. With a client area of 800x600 and one drawable at (900,100) sized
	 * 200x80, the result is (1125,600). trim replaces the cache; otherwise it only grows.
	 */
	private Point getDiagramSize(boolean trim) {
		int edgeMargin = 25;
		Diagram diagram = getDiagram();
		if (diagram != null) {			
			int x = getClientArea().width;
			int y = getClientArea().height;
						
			for(Drawable d : diagram.getDrawables()) {
				x = Math.max(x, d.getPosition().x + d.getSize().x + edgeMargin);
				y = Math.max(y, d.getPosition().y + d.getSize().y + edgeMargin);
			}
			if (trim) {
				diagramSize.x = x;
				diagramSize.y = y;				
			}
			else {
				diagramSize.x = Math.max(diagramSize.x, x);
				diagramSize.y = Math.max(diagramSize.y, y);
			}
			
		}
		
		return diagramSize;
	}

	/**
	 * Content-only bounds with no margin, optionally multiplied by the scale; an empty diagram
	 * gives (0,0). draw uses it to decide which page columns and rows contain content.
	 */
	private Point getActualDiagramSize(boolean scale) {
		Point actualSize = new Point(0, 0);
		Diagram diagram = getDiagram();
		if (diagram != null) {
			
			int x = 0;
			int y = 0;
						
			for(Drawable d : diagram.getDrawables()) {
				int newX = d.getPosition().x + d.getSize().x;
				int newY = d.getPosition().y + d.getSize().y;
				if (scale) {
					newX *= diagram.getScale();
					newY *= diagram.getScale();
				}
				x = Math.max(x, newX);
				y = Math.max(y, newY);
			}

			actualSize.x = x;
			actualSize.y = y;
		}
		
		return actualSize;
	}

	/**
	 * Fits the whole cached extent in the client area and scrolls back to the origin. No command
	 * is recorded, so this zoom cannot be undone.
	 */
	private void scaleToFit() {
		diagram.setScale(computeScaleToFit(this));
		xoffset = 0;
		yoffset = 0;
		redraw();
	}

	/**
	 * Uses the smaller of the width and height ratios, divided by 1.005 for a little slack. A
	 * client of 800x600 with an extent of 1600x900 gives min(0.5,0.667)/1.005, about 0.4975. It
	 * may enlarge the cached extent.
	 */
	public float computeScaleToFit(Canvas canvas) {
		Point size = getDiagramSize(false);
		float graphWidth = (float) size.x;
		float graphHeight = (float) size.y;
		return (float) Math.min((float) canvas.getClientArea().width / graphWidth, (float) canvas.getClientArea().height / graphHeight) / 1.005F;							
	}
	
	/**
	 * Changes pt in place and returns it. Forward multiplies by the scale and invert divides;
	 * scale 2 maps (50,20) to (100,40). The int casts truncate, and without a diagram the point is
	 * unchanged.
	 */
	public Point scalePoint(Point pt, boolean invert) {
		if (diagram != null) {
			Transform tr = new Transform(getDisplay());
			tr.scale(diagram.getScale(), diagram.getScale());
			if (invert) {
				tr.invert();
			}
			float[] points = new float[2];
			points[0] = pt.x;
			points[1] = pt.y;
			tr.transform(points);
			pt.x = (int) points[0];
			pt.y = (int) points[1];
			tr.dispose();
		}
		return pt;
	}
	
	
	/**
	 * Changes pt in place. Forward maps diagram units to control pixels as point times scale minus
	 * offset; invert does the reverse. At scale 2 with xoffset 100, control x 300 becomes diagram
	 * x (300+100)/2 = 200.
	 */
	public Point transformPoint(Point pt, boolean invert) {
		if (diagram != null) {
			Transform tr = new Transform(getDisplay());
			tr.translate(-xoffset, -yoffset);
			tr.scale(diagram.getScale(), diagram.getScale());
			if (invert) {
				tr.invert();
			}
			float[] points = new float[2];
			points[0] = pt.x;
			points[1] = pt.y;
			tr.transform(points);
			pt.x = (int) points[0];
			pt.y = (int) points[1];
			tr.dispose();
		}
		return pt;
	}
	
	/**
	 * Hit test with a tolerance of 8 units. Callers get their point converted to diagram units as
	 * a side effect.
	 */
	public Drawable findFromPoint(Point pt) {
		Drawable res = null;		
		if (diagram != null) {
			transformPoint(pt, true);
			int allowedDistance = 8;
			// Entities are searched from the end of the list, the last one painted, so the entity
			// drawn on top wins.
			ArrayList<Drawable> reversedDrawableList = new ArrayList<>(diagram.getDrawables());
			Collections.reverse(reversedDrawableList);
			// Entities should always be on top
			for(Drawable drawable : reversedDrawableList) {
				if (drawable instanceof Entity && drawable.containsPoint(pt.x, pt.y, allowedDistance)) {
					res = drawable;
					break;
				}
			}
			// Only when no entity is hit are other drawables searched, in list order.
			if (res == null) {
				for(Drawable drawable : diagram.getDrawables()) {
					if (drawable instanceof Entity || !drawable.containsPoint(pt.x, pt.y, allowedDistance)) {
						continue;
					}
					res = drawable;
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * Compares instances. Drawables that are not markable always count as unselected.
	 */
	public boolean isSelected(Drawable drawable) {
		boolean selected = false;
		if (drawable != null && drawable instanceof IMarkable) {
			for (Drawable sel : selectedItems) {
				if (sel == drawable) {
					selected = true;
				}
			}				
		}
		return selected;
	}
	
	public void setMapRedrawn() {
		mapNeedsRedraw = false;
	}
	
	public boolean getMapNeedsRedraw() {
		return mapNeedsRedraw;
	}
	
	/**
	 * Opens the style panel in the ribbon's shared overlay, anchored at the drop-down of the
	 * button bound to the command. Context changes are suppressed while the panel opens.
	 */
	private void showStylePanel(String command) {
		OverlayBackground overlay = RibbonCanvas.Instance.getOverlay();
		UI.Instance.suppressContextChanges();
		RibbonCanvas.Instance.cancelTooltip();
		overlay.clear();
		overlay.setVisible(false);
		StylePanel panel = new StylePanel(overlay, SWT.NONE);
		panel.setCommand(command);
		Button btn = (Button) UI.Instance.getByCommand(command);
		panel.setLocation(btn.getDropDownLocation());
		overlay.setVisible(true);
		panel.show();
		overlay.layout();
		overlay.update();
	}
	
	/**
	 * Opens the print panel in the same overlay, anchored at the print button's drop-down.
	 */
	private void printShowPanel() {
		OverlayBackground overlay = RibbonCanvas.Instance.getOverlay();
		UI.Instance.suppressContextChanges();
		RibbonCanvas.Instance.cancelTooltip();
		overlay.clear();
		overlay.setVisible(false);
		PrintPanel panel = new PrintPanel(overlay, SWT.NONE);
		Button btnPrint = (Button) UI.Instance.getByKey("btn_diagram_print_show_panel");
		panel.setLocation(btnPrint.getDropDownLocation());
		overlay.setVisible(true);
		panel.show();
		overlay.layout();
		overlay.update();
	}
	
	/**
	 * One PrintInfo serves screen painting, export and printing. Each entry point switches its
	 * mode before drawing, and on-screen paints add the page column and row indices to its offset
	 * lists.
	 */
	private PrintInfo printInfo = new PrintInfo();
	
	/**
	 * Paints the whole diagram into gc in export mode, so draw ignores the scroll offsets.
	 */
	public void drawImage(GC gc) {
		Event evt = new Event();
		evt.widget = DiagramCanvas.this;
		PaintEvent e = new PaintEvent(evt);
		e.display = getShell().getDisplay();
		e.gc = gc;
		this.printInfo.prepareExporting();
		this.draw(e, null, this.printInfo);
	}
	
	/**
	 * Prints the diagram page by page. Orientation comes from the print settings, and the printer
	 * dialog can override the choices.
	 */
	public void print() {
		try {
			RibbonCanvas.Instance.getOverlay().closeOverlay();
			PrintDiagramSettings printSettings = Application.getInstance().getGlobalSettings().getPrintSettings();
			Event evt = new Event();
			evt.widget = DiagramCanvas.this;
			PaintEvent e = new PaintEvent(evt);
			e.display = getShell().getDisplay();
			PrintDialog dialog = new PrintDialog (getShell(), SWT.NONE);
			PrinterData printerData = new PrinterData();
			printerData.orientation = printSettings.getRotated() ? PrinterData.LANDSCAPE : PrinterData.PORTRAIT;
			printerData.scope = PrinterData.ALL_PAGES;
			dialog.setPrinterData(printerData);
			printerData = dialog.open();
			if (printerData != null) {
				final Printer printer = new Printer(printerData);
				// The scale is multiplied by the printer-to-screen DPI ratio for the job and
				// restored in finally. At 600 against 96 DPI, scale 1 becomes 6.25.
				float oldScale = diagram.getScale();
				try {
				this.printInfo.preparePrinting(printer);	
				
				// Need to use printer coordinates while keeping screen scaling
				Point screenDPI = e.display.getDPI();
				Point printerDPI = printer.getDPI();
				float scaleFactor = (float) printerDPI.x / screenDPI.x;
				diagram.setScale(oldScale * scaleFactor);
				printer.computeTrim(0, 0, 0, 0);
				if (printer.startJob("Diagram " + getDiagram().getName())) { 
					// Pages are printed row by row, each row column by column, using the indices
					// held in printInfo. draw writes the page footer and counts pages.
					for (Integer y : this.printInfo.getYoffsets()) {
						this.printInfo.setYoffset(y);
						for (Integer x : this.printInfo.getXoffsets()) {
							this.printInfo.setXoffset(x);
							if (printer.startPage()) {
								GC gc = new GC(printer);
								e.gc = gc;
								this.draw(e, null, this.printInfo);
								gc.dispose();
								printer.endPage ();
							}
						}
					}
					printer.endJob();
				}
				}
				finally {
					diagram.setScale(oldScale);
					printer.dispose();
				}
			}
		}
		catch (Exception ex) {
			UIExceptionHandler.showException(ex, "Printing", "Unable to print diagram");
		}
	}
	
	/**
	 * Screen entry point. Only normal paints reset printInfo to drawing mode; minimap paints reuse
	 * its current state.
	 */
	public final void draw(PaintEvent e, Canvas miniMap) {
		if (miniMap == null) {
			this.printInfo.prepareDrawing();
		}
		this.draw(e, miniMap, this.printInfo);
	}
	
	/**
	 * Shared painter for screen, minimap, printer and export. It repositions relations, sets up
	 * the transform, draws page borders, then drawables (entities last), selection outlines, the
	 * rubber band and the pending foreign-key line, and finally updates the scroll bars and the
	 * minimap frame.
	 */
	public final void draw(PaintEvent e, Canvas miniMap, PrintInfo printInfo) {
		try {
			GC gc = e.gc;
			if (diagram != null) {
				GlobalSettings settings = Application.getInstance().getGlobalSettings();
				PrintDiagramSettings printSettings = settings.getPrintSettings();
				// Relations are repositioned on every paint, so moved entities always show
				// up-to-date connectors.
				diagram.positionRelations();
				// Export ignores scrolling, so the image starts at the diagram origin.
				int effectiveXOffset = printInfo.isExporting() ? 0 : xoffset;
				int effectiveYOffset = printInfo.isExporting() ? 0 : yoffset;
				Font diagramFont = settings.getDiagramFont();
				// The current font is saved in diagramFont and written back near the end of this
				// method.
				if (diagram.getScale() < 0.9F && ClientUtil.isWindows()) {
					// Below 90% zoom on Windows, temporarily switch the diagram font to Trebuchet MS
					Application.getInstance().getGlobalSettings().setDiagramFont(
							SWTResourceManager.getFont("Trebuchet MS", 
									diagramFont.getFontData()[0].getHeight(),
									diagramFont.getFontData()[0].getStyle())); 
				}
				Point dpi = e.display.getDPI();
				PaperSize paperSize = PrintUtils.find(printSettings.getPaper());
				// Paper dimensions are converted to screen pixels at the display's DPI, then
				// swapped for landscape.
				double paperWidth = paperSize.getWidth() * dpi.x / PrintUtils.INCH;
				double paperHeight = paperSize.getHeight() * dpi.y / PrintUtils.INCH;
				if (printSettings.getRotated()) {
					double w = paperWidth;
					paperWidth = paperHeight;
					paperHeight = w;
				}
				
				double scaleFactor = 0;
				// When printing, the page indices become printer-pixel offsets: column 2 with an
				// 800-pixel page and a factor of 6.25 gives an x offset of 10000. Drawing is
				// clipped to one page.
				if (printInfo.isPrinting()) {
					// Need to use printer coordinates while keeping screen scaling
					Point printerDPI = printInfo.getPrinter().getDPI();
					Point screenDPI = e.display.getDPI();
					scaleFactor = (double) printerDPI.x / screenDPI.x;
					effectiveXOffset = (int) (printInfo.getXoffset() * paperWidth * scaleFactor);
					effectiveYOffset = (int) (printInfo.getYoffset() * paperHeight * scaleFactor);
					e.gc.setClipping(new Rectangle(0, 0, 
							(int) (paperWidth * scaleFactor), 
							(int) (paperHeight * scaleFactor)));
				}
				// The PaintContext gets negated offsets and a minimap flag. It travels to each
				// drawable through the event's data.
				final PaintContext paintContext = new PaintContext(modellingCtl.getModel().getMetaModel(), 
						modellingCtl.getDialect(), 
						Application.getInstance().getGlobalSettings(), 
						diagram, printInfo, -effectiveXOffset, -effectiveYOffset, miniMap != null);
				e.data = paintContext;
				gc.setAdvanced(true);
				gc.setTextAntialias(SWT.ON);
				gc.setAntialias(SWT.ON);
				Transform tr = new Transform(!printInfo.isPrinting() ? e.display : printInfo.getPrinter());
				// The minimap transform divides by the diagram scale here because the diagram
				// scale is multiplied in later, which leaves exactly the fit scale.
				if (miniMap != null) {
					float minimapScale = computeScaleToFit(miniMap);
					tr.translate(0, 0);
					tr.scale(minimapScale / diagram.getScale(), minimapScale / diagram.getScale());
				}
				else {
					tr.translate(-effectiveXOffset, -effectiveYOffset);
				}
				gc.setTransform(tr);
				// Page borders and page indices are handled only in normal screen paints, before
				// the diagram scale is applied, so they are in unscaled screen pixels.
				if (!printInfo.isExporting() && !printInfo.isPrinting() && miniMap == null) {
					Rectangle rect = getClientArea();
					Point size = getDiagramSize(false);
					Point actualDiagramSize = getActualDiagramSize(true);
					int width = Math.max(rect.width, size.x);
					int height = Math.max(rect.height, size.y);
					Color fgPrev = e.gc.getForeground();
					int linePrev = e.gc.getLineStyle();
					e.gc.setForeground(SWTResourceManager.getColor(200, 200, 200));
					e.gc.setLineStyle(SWT.LINE_DOT);
					int xOff = 0;
					int col = 0;
					// Border lines
					while (xOff < width) {
						// A column is kept while its left edge is within the scaled content width.
						// With 800-pixel pages and content 1700 wide, columns 0, 1 and 2 are
						// recorded.
						if (xOff <= actualDiagramSize.x) {
							printInfo.getXoffsets().add(col);
						}
						if (settings.getPrintSettings().getShowborders()) {
							// Each border is drawn at the right edge of a page, and the lines run
							// ten times the visible height.
							e.gc.drawLine((int) paperWidth +  xOff, 0, (int) paperWidth + xOff, height * 10);
						}
						xOff += paperWidth;
						col++;
					}
					int yOff = 0;
					int row = 0;
					while (yOff < height) {
						if (yOff <= actualDiagramSize.y) {
							printInfo.getYoffsets().add(row);
						}
						if (settings.getPrintSettings().getShowborders()) {
							e.gc.drawLine(0, (int) paperHeight + yOff, width * 10, (int) paperHeight + yOff);
						}
						yOff += paperHeight;
						row++;
					}
					e.gc.setForeground(fgPrev);
					e.gc.setLineStyle(linePrev);
				}
				// From here on, drawing is in diagram units.
				tr.scale(diagram.getScale(), diagram.getScale());
				gc.setTransform(tr);
				e.gc.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
				e.gc.setBackground(settings.getDiagramBackground());
				e.gc.setFont(diagramFont);
				// The page footer is centered at the bottom of the clip, and the page counter
				// advances once per printed page.
				if (printInfo.isPrinting()) {
					Rectangle clip = e.gc.getClipping();
					String str = "Page " + printInfo.getPage() + " of " + printInfo.getPageCount();
					Point footerExt = e.gc.textExtent(str);
					int x = clip.x + clip.width / 2 - footerExt.x / 2;
					int y = (clip.y + clip.height) - footerExt.y - 5;
					e.gc.drawText(str, x, y);
					printInfo.setPage(printInfo.getPage() + 1);
				}
				
				// Draw relations and other drawables first, entities last so they end up on top
				LinkedList<Drawable> deferred = new LinkedList<>();
				// Entities are drawn after everything else so they cover connectors, matching
				// findFromPoint's entity-first hit test.
				for (Drawable drawable : diagram.getDrawables()) {
					if (drawable instanceof Entity) {
						deferred.add(drawable);
					}
					else {
						drawable.draw(e);
					}
				}
				for(Drawable drawable : deferred) {
					drawable.draw(e);
				}

				if (!printInfo.isPrinting()) {
					Color bg = e.gc.getBackground();
					Color fg = e.gc.getForeground();
					int lineStyle = e.gc.getLineStyle();
					Color black = SWTResourceManager.getColor(SWT.COLOR_BLACK);
					Color selectionLineColor;
					// The color instances are compared directly, and a white outline is used on a
					// black background.
					if (paintContext.getSettings().getDiagramBackground() == black) {
						selectionLineColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
					}
					else {
						selectionLineColor = SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
					}
					e.gc.setForeground(selectionLineColor);
					e.gc.setLineStyle(SWT.LINE_DOT);
					
					for(Drawable selected : selectedItems) {
						Rectangle outline = new Rectangle(selected.getSizeLocation().x, 
								selected.getSizeLocation().y, 
								selected.getSizeLocation().width, 
								selected.getSizeLocation().height);
						// Selection outlines are drawn 2 units outside each item's bounds.
						int distance = 2;
						outline.x -= distance;
						outline.y -= distance;
						outline.width += 2 * distance;
						outline.height += 2 * distance;						
						e.gc.drawRectangle(outline);
					}
					
					// The band is filled at alpha 32 and then outlined. Its width and height are
					// negative when dragging up or left.
					if (posStart != null && marker != null && !printInfo.isPrinting()) {
	                    e.gc.setAlpha(32);
                        e.gc.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE));
						e.gc.setForeground(selectionLineColor);
						e.gc.setLineStyle(SWT.LINE_DOT);
	                    e.gc.fillRectangle(posStart.x, posStart.y, 
	                    		marker.getPosition().x - posStart.x, marker.getPosition().y - posStart.y);
	                    e.gc.setAlpha(255);
						e.gc.drawRectangle(posStart.x, posStart.y, 
								marker.getPosition().x - posStart.x, marker.getPosition().y - posStart.y);
					}
					
					if (posForeignKeyStart != null && currentPos != null) {
						e.gc.setLineStyle(SWT.LINE_DOT);
						e.gc.setForeground(selectionLineColor);
						e.gc.drawLine(posForeignKeyStart.x, posForeignKeyStart.y, currentPos.x, currentPos.y);
					}

					e.gc.setBackground(bg);
					e.gc.setForeground(fg);
					e.gc.setLineStyle(lineStyle);
				}
				
				// Free up memory
				deferred = null;
				tr.dispose();

				// Writes back the font saved at the start, undoing any temporary switch.
				Application.getInstance().getGlobalSettings().setDiagramFont(diagramFont); 
			}
			// Scroll bars are not touched during printing, when the scale is temporarily set to
			// printer DPI.
			if (!printInfo.isPrinting()) {
				updateScrollers();
			}
			if (miniMap != null) {
				Rectangle rect = getClientArea();
				computeScaleToFit(miniMap);
				// The visible client rectangle is shifted by the scroll offsets and divided by the
				// scale to give the viewport frame in diagram units under the minimap transform.
				rect.x += Math.abs(xoffset);
				rect.y += Math.abs(yoffset);
				e.gc.setLineStyle(SWT.LINE_SOLID);
				e.gc.setForeground(SWTResourceManager.getColor(190, 120, 120));
				e.gc.drawRectangle((int)(rect.x / diagram.getScale()), 
						(int)(rect.y / diagram.getScale()), 
						(int)(rect.width / diagram.getScale()), 
						(int)(rect.height / diagram.getScale()));
				
				// The zoom label is drawn without a transform, near the minimap's bottom-right
				// corner; a scale of 0.75 shows 75%.
				e.gc.setTransform(null);
				e.gc.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
				rect = modellingCtl.getMinimapSize();
				e.gc.drawText(String.format("%d", Math.round(diagram.getScale() * 100F)) + "%", 
						rect.width - 35, 
						rect.height - 20, 
						false);
			}
			// Only normal screen paints mark the minimap as stale.
			if (miniMap == null && !printInfo.isPrinting()) {
				mapNeedsRedraw = true;
			}
		}
		catch (Exception ex) {
			// Paint failures are printed and swallowed, so a failing drawable leaves a partly
			// painted canvas rather than an error dialog.
			ex.printStackTrace();
		}
	}	
	
	private void updateScrollers() {
		if (diagram != null) {
			int w = getDiagramSize(false).x;
			int h = getDiagramSize(false).y;
			float scale = diagram.getScale();
			// The bar maximum is the scaled extent and the thumb is the client size. An extent of
			// 1200 at scale 0.5 is 600 pixels, which fits an 800-pixel client, so the bar is
			// hidden and xoffset becomes 0.
			getHorizontalBar().setValues(xoffset, 0, (int) (w * scale), getClientArea().width, SCROLL_INCREMENT, getClientArea().width - 1);
			getVerticalBar().setValues(yoffset, 0, (int) (h * scale), getClientArea().height, SCROLL_INCREMENT, getClientArea().height - 1);
			if (w * scale > getClientArea().width) {
				getHorizontalBar().setVisible(true);
			}
			else {
				xoffset = 0;
				getHorizontalBar().setVisible(false);
			}
			if (h * scale > getClientArea().height) {
				getVerticalBar().setVisible(true);
			}
			else {
				yoffset = 0;
				getVerticalBar().setVisible(false);
			}
		}
	}

	public Point getScrollOffsets() {
		return new Point(xoffset, yoffset);
	}
	
	/**
	 * Only stores the offsets; the caller has to repaint, and the scroll bars catch up on that
	 * paint.
	 */
	public void setScrollOffsets(int xoffset, int yoffset) {
		this.xoffset = xoffset;
		this.yoffset = yoffset;
	}
	
	public void trimDiagram() {
		xoffset = 0;
		yoffset = 0;
		getDiagramSize(true);
		redraw();
	}
	
	/**
	 * Zoom in, out and reset go through the commander, so they are recorded in the diagram
	 * history.
	 */
	public void zoomIn() {
		commander.execute(new CmdDiagramZoomIn(diagram));
		redraw();
		update();
	}
	
	public void zoomOut() {
		commander.execute(new CmdDiagramZoomOut(diagram));
		redraw();
		update();
	}
	
	public void zoomReset() {
		commander.execute(new CmdDiagramZoomReset(diagram));
		redraw();
		update();
	}
	
	/**
	 * Trimming first makes the fit use the actual content rather than a larger stale extent.
	 */
	public void zoomFit() {
		trimDiagram();
		scaleToFit();
		update();
	}
	
	/**
	 * Both toggles flip a diagram flag directly, without a command, so they cannot be undone.
	 */
	public void onToggleAutohideConnectors() {
		if (diagram != null) {
			diagram.setAutoHideConnectors(!diagram.isAutoHideConnectors());
			redraw();
		}
	}
	
	public void onToggleHideLabels() {
		if (diagram != null) {
			diagram.setHideLabels(!diagram.getHideLabels());
			redraw();
		}
	}
	
	/**
	 * Each call creates a new Commander, so the diagram history starts empty for the new
	 * controller.
	 */
	public void setModellingController(ModellingCtl modellingCtl) {
		this.modellingCtl = modellingCtl;
		this.commander = new Commander(modellingCtl);
	}
	
	/**
	 * Deletes the selected relation and items. Several items need one confirmation for all of
	 * them; a single item gets a type-specific prompt. The selection is cleared whatever the
	 * answers.
	 */
	public void onDelete() {
		try {
			ArrayList<Drawable> deleteList = new ArrayList<>();
			if (selectedRelation != null) {
				deleteList.add(selectedRelation);
			}
			if (selectedItems.size() > 0) {
				deleteList.addAll(selectedItems);
			}
			boolean confirmedMultiple = false;
			// Declining the multi-item prompt deletes nothing, because the loop runs only for one
			// item or a confirmed batch.
			if (deleteList.size() > 1) {
				confirmedMultiple = SWT.YES == MessageDialog.showYesNo("Delete diagram items", "", "Do you want to remove the " + deleteList.size() + " selected items from the diagram?", MessageDialog.MESSAGETYPE_INFO);
			}				
			if (deleteList.size() == 1 || confirmedMultiple) {
				for(Drawable drawable : deleteList) {
					if (drawable != null) {
							if (drawable instanceof Relation) {
								// A relation is removed directly and its foreign key is deleted
								// from the model, without a diagram command.
								ForeignKeyInfo fkey = (ForeignKeyInfo) ((Relation) drawable).getUserData();
								if (confirmedMultiple || SWT.YES == MessageDialog.showYesNo("Remove foreign key", "", 
										"Are you sure you want to remove the foreign key '" + fkey.getName() + "' ? ", MessageDialog.MESSAGETYPE_INFO)) {
									diagram.getDrawables().remove(drawable);
									diagram.positionRelations();
									modellingCtl.deleteFKeyFromModel(fkey);
								}
							}
							
							if (drawable instanceof Note) {
								if (confirmedMultiple || SWT.YES == MessageDialog.showYesNo("Remove note", "Confirm", 
									"Are you sure you want to remove the note from the diagram?", MessageDialog.MESSAGETYPE_INFO)) {
									// Notes and interfaces are removed through an undoable
									// command; entities go through removeEntity.
									CmdRemoveDrawables cmd = new CmdRemoveDrawables(DiagramCanvas.this, drawable);
						    		commander.execute(cmd);
								}
							}
							
							if (drawable instanceof Entity) {
								String name = ((TableInfo) ((Entity)drawable).getUserData()).getName();
								if (confirmedMultiple || SWT.YES == MessageDialog.showYesNo("Delete table", "", "Do you want to remove '" + name + "' from the diagram?", MessageDialog.MESSAGETYPE_INFO)) {
									removeEntity((Entity)drawable);
								}
							}					
							
							if (drawable instanceof Interface) {
								String name = ((InterfaceInfo) ((Interface) drawable).getUserData()).getName();
								if (confirmedMultiple || SWT.YES == MessageDialog.showYesNo("Delete interface", "", "Do you want to remove '" + name + "' from the diagram?", MessageDialog.MESSAGETYPE_INFO)) {
									CmdRemoveDrawables cmd = new CmdRemoveDrawables(DiagramCanvas.this, drawable);
						    		commander.execute(cmd);
								}
							}
						}	
				}
			}			
			clearSelection();
			redraw();
		}
		catch (Exception ex) {
			UIExceptionHandler.showException(ex);
		}		
	}
	
	public void onEdit() {
		if (selectedItems.size() > 0) {
			onEdit(selectedItems.get(0));
		}		
	}

	/**
	 * Opens the editor that matches the drawable's type. Drawables without user data are ignored,
	 * and any failure is shown to the user.
	 */
	private void onEdit(Drawable drawable) {
		try {
			if (drawable != null && drawable.getUserData() != null) {
				if (drawable instanceof Entity) {
					modellingCtl.showTableEditDialog((TableInfo)drawable.getUserData(), null);
				}
				else if (drawable instanceof Interface) {
					modellingCtl.showInterfaceEditDialog((InterfaceInfo)drawable.getUserData());
				}
				else if (drawable instanceof Note) {
					// A note's text is read from its user data, which execute(CmdEditNote) keeps
					// in step with the note text.
					TextInputDialog dlg = new TextInputDialog(getShell(), "Edit note", "Note text", (String)drawable.getUserData());
					String value = (String) dlg.open();
					if (value != null) {
						Note note = (Note) drawable;
						CmdEditNote cmd = new CmdEditNote(this, note, note.getText(), value);
						commander.execute(cmd);
					}					
				}
			}
		}
		catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}
	
	/**
	 * Every drawable is laid out again, since font or color settings may change sizes, and then
	 * the canvas is repainted at once.
	 */
	public void onPreferencesChanged(GlobalSettings settings) {
		setBackground(settings.getDiagramBackground());
		for (Drawable drawable : diagram.getDrawables()) {
			drawable.layout();
		}
		redraw();
		update();
	}

	/**
	 * Adds every markable drawable that is not already selected, keeping the existing order, and
	 * drops any relation selection.
	 */
	@Override
	public void onSelectAll() {
		if (selectedRelation != null) {
			selectedRelation.onDeselect();
			selectedRelation = null;
		}
		for(Drawable drawable : diagram.getDrawables()) {
			if (drawable instanceof IMarkable && !isSelected(drawable)) {
				selectedItems.add(drawable);
			}			
		}
		updateContexts();
		redraw();
	}
	
	/**
	 * Does not check for duplicates; the ctrl-click toggle checks isSelected before calling.
	 */
	private void addSelection(Drawable markable) {
		if (selectedRelation != null) {
			selectedRelation.onDeselect();
			selectedRelation = null;
		}
		selectedItems.add(markable);
	}
	
	/**
	 * Deselects the relation as well as emptying the item list.
	 */
	public void clearSelection() {
		if (selectedRelation != null) {
			selectedRelation.onDeselect();
			selectedRelation = null;
		}
		selectedItems.clear();
	}
	
	private void removeSelection(Drawable markable) {
		selectedItems.remove(markable);
	}
	
	/**
	 * rel must not be null. where is the last mouse-down position in diagram units, which the
	 * relation uses as its routing hint.
	 */
	private void autoRoute(Relation rel, Point where) {
		rel.autoRoute(new DiagramMouseEvent(this, null, where), true);
		diagram.positionRelations();
		redraw();
		markDirty();
	}
	
	/**
	 * Saves the diagram as a PNG. A null fileName asks the user, and cancelling does nothing. With
	 * a report, the file goes under the report's img folder and HTML reports also get a page with
	 * a clickable image map.
	 */
	public void onExportAsPNG(String fileName, ReportGenerator report) {
		
		if (fileName == null) {
			FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
			dlg.setFilterExtensions(new String[] {"*.png"}); 
			dlg.setText("Save diagram as image");
			dlg.setOverwrite(true);
			fileName = dlg.open();
		}		
		if (fileName != null) {
			// The image is rendered at scale 1 and the old scale is restored in finally, even on
			// the early return for an empty diagram.
			float oldScale = diagram.getScale();
			diagram.setScale(1);
			try {
				// The cached extent is trimmed to the content, and it sets the image size.
				Point size = getDiagramSize(true);
				if (size.x <= 0 || size.y <= 0) {
					System.out.println("Diagram image empty: " + diagram.getName()); 
					return;
				}
				else {
					Image image2 = new Image(Display.getCurrent(), size.x, size.y);
					image2.getImageData().transparentPixel = image2.getImageData().palette.getPixel(new RGB(255,255,255));
			        Image image = new Image(Display.getCurrent(), image2.getImageData());
					image2.dispose();
					try {
					image.setBackground(getBackground());
					GC gc = new GC(image);
					try {
						drawImage(gc);
					}
					finally {
						gc.dispose();
					}
		            // One frame is written as PNG by SWT's ImageLoader.
		            ImageLoader loader = new ImageLoader();
		            loader.data = new ImageData[] {image.getImageData()};
		            if (report != null) {
		            	loader.save(report.getTargetPath() + "/img/" + fileName, SWT.IMAGE_PNG);
		            }
		            else {
		            	loader.save(fileName, SWT.IMAGE_PNG);
		            }
					}
					finally {
						image.dispose();
					}
		                	                
		            if (report instanceof HtmlReportGenerator) {
		            	HtmlReportGenerator htmlReport = (HtmlReportGenerator) report;
		            	String content = "<h3 id='id" + 
		            		((HtmlReportGenerator) report).nextHeaderId() + "'>Diagram: " + diagram.getName() + "</h3>" +
		    				"<img border=0 src='img/" + fileName + "' usemap='#imgmap'>"; 
						// The header and image are appended to the report first. The image map is
						// then added to the same string, which is put into the content template
						// and written under fileName.
						htmlReport.appendHTMLFragment(content);
						// Image map
						content += "<map name='imgmap'>\n";
	                    for(Drawable drawable : diagram.getDrawables()) {
	                		if (drawable instanceof Entity) {
		                		Rectangle rect = drawable.getSizeLocation();
		                		// Area coordinates are each entity's bounds in diagram units,
		                		// which match image pixels because the export used scale 1 and no
		                		// scroll offset.
		                		String strRect = rect.x + "," + rect.y + "," + (rect.x + rect.width) + "," + (rect.y + rect.height);
		                		content += "<area shape='rect' coords='" + strRect + 
		                			"' href='javascript:loadTarget(\"html/" + 
									modellingCtl.getModel().getName() + "_" + 
									((ObjectInfo)drawable.getUserData()).getName() + ".html\");' alt='Click to view'>\n";
	                		}
	                	}
						content += "</map>\n";
		            	String docTemplate = ((HtmlReportGenerator) report).getContentTemplate();
		            	docTemplate = docTemplate.replace("<!--CONTENT-->", content);
		        		((HtmlReportGenerator) report).writeHTML(fileName, docTemplate);
		            }		                	                			
				}
			}
			catch (Exception ex) {
				UIExceptionHandler.showException(ex);
			}
			finally {
				diagram.setScale(oldScale);
			}
		}
	}

	@Override
	public MenuItem getViewMenu() {
		return null;
	}

	@Override
	public String getViewName() {
		return "Diagram " + diagram.getName();
	}

	@Override
	public boolean getViewDirty() {
		return false;
	}
	
	/**
	 * Removes the listener that bind added, so a closed canvas no longer reacts to context
	 * changes.
	 */
	@Override
	public void onClose() {
		UI.Instance.getContextNeededListeners().remove(contextListener);
	}

	public void onExpandDiagram() {
		modellingCtl.toggleExpandExplorer();
	}

	@Override
	public void saveView() {
		// Not applicable
	}
	
	private void onAutolayoutGrid() {
		diagram.autoLayout(LAYOUT_GRID);
		redraw();
	}
	
	/**
	 * Builds a new key from source to target, flags it as logical according to the dialect
	 * configuration, and passes it to the source table's edit dialog.
	 */
	private void createForeignKey(TableInfo source, TableInfo target) {
		try {
			ForeignKeyInfo fkey = new ForeignKeyInfo(source);
			fkey.setSource(source);
			fkey.setTarget(target);
			fkey.setIsLogical(modellingCtl.getDialect().getConfig().getLogical());
			modellingCtl.showTableEditDialog(source, fkey);
		}
		catch (Exception ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	/**
	 * Does nothing while the ribbon overlay is visible. Otherwise it clears the selection and
	 * cancels a pending foreign key.
	 */
	public void handleEscape() {
		if (!RibbonCanvas.Instance.getOverlay().isVisible()){			
			clearSelection();
			if (posForeignKeyStart != null) {
				posForeignKeyStart = null;
				sourceDrawable = null;
			}
			redraw();
		}
	}	

	/**
	 * Lays out every drawable and then repositions relations, which depend on the entities' final
	 * sizes.
	 */
	public void layoutDrawables() {
		for (Drawable drawable : diagram.getDrawables()) {
    		drawable.layout();
    	}
    	diagram.positionRelations();
	}

	/**
	 * The drawable is looked up by unique ID in a fresh map, so the position goes to whichever
	 * instance now carries that ID; if none does, nothing changes.
	 */
	public void execute(CmdMoveEntity cmd) {
		Drawable drawable = diagram.findDrawableByUuid(diagram.cacheDrawablesByUuid(), cmd.getDrawable().getUniqueID());
		if (drawable != null) {
			drawable.setPosition(cmd.getTo());
			diagram.positionRelations();
			redraw();
			modellingCtl.setDirty(true);
		}
	}
	
	/**
	 * Undo puts the drawable back at the command's start position, using the same lookup.
	 */
	public void undo(CmdMoveEntity cmd) {
		Drawable drawable = diagram.findDrawableByUuid(diagram.cacheDrawablesByUuid(), cmd.getDrawable().getUniqueID());
		if (drawable != null) {
			drawable.setPosition(cmd.getFrom());
			diagram.positionRelations();
			redraw();
			modellingCtl.setDirty(true);
		}
	}

	public void execute(CmdChangeRoutingStyle cmd) {
		// Only the elbow style (3) keeps a stored path
		if (cmd.getNewStyle() != 3) {
			cmd.getRelation().setPath(null);
		}
		cmd.getRelation().setRoutingStyle(cmd.getNewStyle());
		diagram.positionRelations();
		modellingCtl.setDirty(true);
	}
	
	/**
	 * Undo restores both the old style and the old stored path.
	 */
	public void undo(CmdChangeRoutingStyle cmd) {
		cmd.getRelation().setRoutingStyle(cmd.getOldStyle());
		cmd.getRelation().setPath(cmd.getOldPath());
		diagram.positionRelations();
		modellingCtl.setDirty(true);
	}
	
	/**
	 * Adds the drawable. For an entity, every model foreign key not yet drawn also gets a
	 * relation, and relations are repositioned.
	 */
	public void execute(CmdAddDrawable cmd) {
		diagram.getDrawables().add(cmd.getDrawable());
		if (cmd.getDrawable() instanceof Entity) {
			Collection<ForeignKeyInfo> fkeys = modellingCtl.getModel().getMetaModel().getForeignKeys();
			Relation rel = null;
			for (ForeignKeyInfo fk : fkeys) {
				if (diagram.findDrawable(fk) == null) {
					rel = diagram.addRelation(fk);
				}
			}
			diagram.positionRelations();
		}
		modellingCtl.setDirty(true);
	}
	
	/**
	 * Undoing an entity goes through deleteEntity, which removes the entity and whatever it
	 * deletes with it. Other drawables are simply removed.
	 */
	public void undo(CmdAddDrawable cmd) {
		if (cmd.getDrawable() instanceof Entity) {
			diagram.deleteEntity((ObjectInfo) cmd.getDrawable().getUserData());
		}
		else {
			diagram.getDrawables().remove(cmd.getDrawable());
		}
		clearSelection();
		redraw();
		modellingCtl.setDirty(true);
	}

	/**
	 * Text and user data are set together because onEdit reads a note's text from its user data.
	 */
	public void execute(CmdEditNote cmd) {
		cmd.getNote().setText(cmd.getNewText());
		cmd.getNote().setUserData(cmd.getNewText());
		redraw();
		modellingCtl.setDirty(true);
	}
	
	public void undo(CmdEditNote cmd) {
		cmd.getNote().setText(cmd.getOldText());
		cmd.getNote().setUserData(cmd.getOldText());
		redraw();
		modellingCtl.setDirty(true);
	}

	/**
	 * Removal and its undo both reposition relations, so connectors follow the entities that are
	 * added or removed.
	 */
	public void execute(CmdRemoveDrawables cmd) {
		diagram.getDrawables().removeAll(cmd.getDrawables());
		diagram.positionRelations();
		redraw();
		modellingCtl.setDirty(true);
	}
		
	public void undo(CmdRemoveDrawables cmd) {
		diagram.getDrawables().addAll(cmd.getDrawables());
		diagram.positionRelations();
		redraw();
		modellingCtl.setDirty(true);
	}

	/**
	 * Rebuilds the selection by unique ID against the drawables the diagram now holds. IDs that no
	 * longer resolve to a markable drawable are dropped.
	 */
	public void execute(CmdDiagramModify cmdDiagramModify) {
		ArrayList<String> selectedUuid = new ArrayList<>();
		for(Drawable item : selectedItems) {
			selectedUuid.add(item.getUniqueID());
		}
		clearSelection();
		Map<String, Drawable> map = diagram.cacheDrawablesByUuid();
		for(String id : selectedUuid) {
			Drawable drawable = diagram.findDrawableByUuid(map, id);
			if (drawable instanceof IMarkable) {
				selectedItems.add(drawable);
			}
		}
		redraw();
		update();
		modellingCtl.setDirty(true);
	}

	/**
	 * Undo clears the selection instead of trying to restore it.
	 */
	public void undo(CmdDiagramModify cmdDiagramModify) {
		clearSelection();
		redraw();
		modellingCtl.setDirty(true);
	}

	/**
	 * Pastes deep copies of the clipboard's drawables with new IDs, offset from the originals.
	 * Copied tables are renamed and optionally keep their foreign keys, pointed at copied or
	 * existing targets. Tables enter the model through the model commander, and each drawable is
	 * added through the diagram commander.
	 */
	@Override
	public void onPaste() {
		try 
		{
			Object item = Clipboard.getInstance().getItem();			
			// Only a list of drawables can be pasted; anything else gives an error.
			if (item instanceof ArrayList) {
				ArrayList<Drawable> copies = new ArrayList<>();
				ArrayList<Drawable> drawables = new ArrayList<>((ArrayList<Drawable>)item);
				int fkeyAnswer = SWT.YES; 
				for (Drawable drawable : drawables) {
					Drawable newCopy = (Drawable) ObjectCloner.deepCopyEx(drawable);
					// Before a new ID is generated, each copy keeps the original's ID as its root.
					// The foreign-key pass below matches tables by that root.
					newCopy.setUniqueIDRoot(newCopy.getUniqueID());
					newCopy.regenerateUniqueID();
					int offset = 50;
					if (newCopy instanceof Entity) {
						TableInfo info = (TableInfo) newCopy.getUserData();
						info.setUniqueIDRoot(info.getUniqueID());
						info.regenerateUniqueID();
						String ext = "";
						int i = 1;
						// Finds the first free suffix: _copy, then _copy1, _copy2 and so on. Each
						// name already on the diagram adds 50 to the offset, so if T_copy exists
						// and T_copy1 does not, the copy is named T_copy1 and placed 100 units
						// away.
						while (true) {
							Drawable existing = diagram.findDrawableByMetaObjectName(info.getName() + "_copy" + ext);
							if (existing == null) {
								String copyExtension = "_copy" + ext;
								info.setName(info.getName() + copyExtension);
								// Column IDs are renewed, while triggers and indices get new IDs
								// and the same suffix as the table.
								for (ColumnInfo col : info.getColumns()) {
									col.regenerateUniqueID();
								}
								for (TriggerInfo trigger : info.getTriggers())
								{
									trigger.regenerateUniqueID();
									trigger.setName(trigger.getName() + copyExtension);
								}
								for (IndexInfo index : info.getIndices())
								{
									index.regenerateUniqueID();
									index.setName(index.getName() + copyExtension);
								}
								
								if (info.getFkeys().size() > 0)
								{
									// An answer of 1 ("yes to all") is not asked again
									if (fkeyAnswer != 1) {
										fkeyAnswer = MessageDialog.showYesNoYesToAll("Copying table with foreign keys", "", 
												"The table '" + info.getName() + "' has foreign key relations. Would you like to copy these as well? "
												+ "Note that these will be renamed automatically to avoid name clashes.", MessageDialog.MESSAGETYPE_INFO);
									}
									if (fkeyAnswer == SWT.YES || fkeyAnswer == 1) {
										for(ForeignKeyInfo fkey : info.getFkeys()) {
											fkey.setUniqueIDRoot(fkey.getUniqueID());
											fkey.regenerateUniqueID();
											if (fkey.getTarget() != null) {
												// The target's root is set to its own ID, so it can
												// be compared with the roots of the copied tables.
												fkey.getTarget().setUniqueIDRoot(fkey.getTarget().getUniqueID());
											}
											fkey.setName(fkey.getName() + copyExtension);
											fkey.setSource(info);
											fkey.setParent(info);
										}
									}
									else {
										// Declining drops every foreign key from this copy.
										info.getFkeys().clear();
									}
								}
								break;
							}
							// The suffix number and the offset advance together on each name
							// collision.
							ext = Integer.toString(i);
							offset += 50;
							i++;
						}
					}
					newCopy.setPosition(drawable.getPosition().x + offset, drawable.getPosition().y + offset);
					copies.add(newCopy);
				}
				
				// Process foreign keys on copies
				for (Drawable copy : copies) {
					if (copy instanceof Entity) {
						TableInfo info = (TableInfo) copy.getUserData();
						for (ForeignKeyInfo fkey : info.getFkeys()) {
							if (fkey.getTarget() != null) {
								boolean targetCopied = false;
								for (Drawable copy2 : copies) {
									if (copy2 == copy || !(copy2 instanceof Entity)) {
										continue;
									}
									TableInfo info2 = (TableInfo) copy2.getUserData();
									// A key whose original target was pasted in the same batch is
									// pointed at that copy. Otherwise its target is looked up by
									// lower-cased name in the model.
									if (info2.getUniqueIDRoot().equals(fkey.getTarget().getUniqueIDRoot())) {
										fkey.setTarget(info2);
										targetCopied = true;
										break;
									}
								}
								if (!targetCopied) {
									ObjectInfo target = modellingCtl.getModel().getMetaModel().getObjectsByName().get(fkey.getTarget().getName().toLowerCase());
									fkey.setTarget(target);
								}
							}
						}
					}
		    	}
				
				for (Drawable newCopy : copies) {
					if (newCopy instanceof Entity) {
						// The copied table is registered in the model through the model commander,
						// before its drawable is added to the diagram.
						CmdTableEdit cmd = new CmdTableEdit(modellingCtl, modellingCtl.getModel().getMetaModel(), (TableInfo) newCopy.getUserData(), (TableInfo) newCopy.getUserData());
						modellingCtl.getActionLog().getModelCommander().execute(cmd);
					}
					
					// After copying database relations, add drawable to canvas
					CmdAddDrawable cmdDrawable = new CmdAddDrawable(DiagramCanvas.this, newCopy);
		    		commander.execute(cmdDrawable);
		    	}
				
				clearSelection();
				layoutDrawables();
				redraw();
				// The copies become the selection once everything has been added and laid out.
				selectedItems.addAll(copies);
			}
			else {
				MessageDialog.showError("Paste", "Unable to paste the item currently on the clipboard");
			}
		}
		catch (Exception ex)
		{
			UIExceptionHandler.showException(ex);
		}
	}
	
	/**
	 * Puts a copy of the selection list on the clipboard; the drawables are deep-copied only when
	 * pasted.
	 */
	@Override
	public void onCopy() {
		if (selectedItems.size() > 0) {
			Clipboard.getInstance().cutOrCopy(new ArrayList<Drawable>(selectedItems));		
		}
	}
	
	@Override
	public void onCut() {
		if (selectedItems.size() > 0) {
			// Cut copies first and then runs the normal delete with its prompts, so declining the
			// delete leaves the items both on the diagram and on the clipboard.
			Clipboard.getInstance().cutOrCopy(new ArrayList<Drawable>(selectedItems));		
			onDelete();
		}
	}
	
	/**
	 * Paste is possible when the clipboard holds a list whose items are markable.
	 */
	@Override
	public boolean canPaste() {
		return Clipboard.getInstance().hasItemOfType(ArrayList.class, IMarkable.class);
	}

	@Override
	public boolean canCopy() {
		if (selectedItems.size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canCut() {
		if (selectedItems.size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canSelectAll() {
		return true;
	}

	public void onDiagramUndo() {
		getCommander().undo();
		redraw();
	}
	
	public void onDiagramRedo() {
		getCommander().redo();
		redraw();
	}

	/**
	 * Needs a selected relation; the ribbon context ctx_diagram_relation_selected gates the
	 * command.
	 */
	public void onAutoRoute() {
		autoRoute(selectedRelation, lastMouseDownPos);
	}

	public void markDirty() {
		modellingCtl.setDirty(true);
	}

}
