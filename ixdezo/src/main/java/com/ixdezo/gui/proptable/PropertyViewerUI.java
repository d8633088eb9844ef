/*
 * A composite that shows ModelProperty rows in a JFace TreeViewer, with a toolbar above the tree
 * and a name/description footer below it. The content provider passed in supplies the columns,
 * cell labels, editing support and data. The widget registers itself as that provider's
 * notification listener and turns setInput, add, remove and refresh callbacks into viewer updates,
 * then unregisters on dispose. Each toolbar button keeps its next action in its data slot, so
 * expandAll/collapseAll and groupProperties/ungroupProperties are the methods that keep image,
 * tooltip and state in step.
 */
package com.ixdezo.gui.proptable;

import com.ixdezo.gui.proptable.model.IModelTableColumn;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.wb.swt.SWTResourceManager;

public class PropertyViewerUI extends Composite implements IModelNotificationListener<ModelProperty> {

  /**
   * Shared with the viewer as its content provider, and also the source of columns, label and
   * editing data, and change notifications.
   */
  private PropertyViewerContentProvider model;

  private TreeViewer viewer;

  private ToolItem expandCollapseItem;

  private ToolItem groupUngroupItem;
  
  private ToolBar toolbar;
  

  /**
   * Builds all widgets at once, so the model must already report its columns: they are created
   * once from getColumns and never rebuilt.
   */
  public PropertyViewerUI(final Composite parent, PropertyViewerContentProvider model) {
    super(parent, SWT.NONE);
    this.model = model;
    buildTreeViewer();
  }

  /**
   * Order matters in the one-column grid: toolbar first so it sits on top, then the tree, then the
   * footer. The content provider is set only after the columns exist.
   */
  private void buildTreeViewer() {
    setLayout(new GridLayout(1, true));    

    toolbar = addToolBar();
    toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    viewer = new TreeViewer(this, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
    ColumnViewerEditorActivationStrategy editorActivationStrategy = new ColumnViewerEditorActivationStrategy(
        viewer);
    TreeViewerEditor.create(viewer, editorActivationStrategy,
        ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);

    // Enter opens the editor in column index 1 for the first selected row; with SWT.SINGLE there
    // is at most one. An empty selection does nothing.
    viewer.getTree().addTraverseListener(new TraverseListener() {

      @Override
      public void keyTraversed(TraverseEvent e) {
        if (e.detail == SWT.TRAVERSE_RETURN) {
          StructuredSelection sel = (StructuredSelection) viewer.getSelection();
          if (sel.isEmpty()) {
            return;
          }
          ModelProperty property = (ModelProperty) sel.getFirstElement();
          viewer.editElement(property, 1);
        }
      }
    });

    viewer.getTree().setHeaderVisible(true);
    viewer.getTree().setLinesVisible(true);

    // Sorts by name only, reading the direction from the tree at compare time. With SWT.NONE it
    // falls back to default ViewerComparator order. For example, names "b" and "a" give a, b under
    // UP and b, a under DOWN.
    viewer.setComparator(new ViewerComparator() {
      @Override
      public int compare(Viewer viewer, Object e1, Object e2) {
        Tree tree = ((Tree) viewer.getControl());
        final int sortDirection = tree.getSortDirection();
        ModelProperty property1 = (ModelProperty) e1;
        ModelProperty property2 = (ModelProperty) e2;
        if (SWT.UP == sortDirection) {
          return property1.getName().compareTo(property2.getName());
        }
        else if (SWT.DOWN == sortDirection) {
          return property2.getName().compareTo(property1.getName());
        }
        return super.compare(viewer, e1, e2);
      }
    });

    List<IModelTableColumn> columns = model.getColumns();
    for (final IModelTableColumn column : columns) {
      final TreeViewerColumn col = createTreeViewerColumn(viewer, column);

      // Only the column whose id is "Name" sorts on header click. Clicks go NONE to UP, then
      // alternate between DOWN and UP, so sorting never returns to unsorted. Refresh reapplies the
      // comparator.
      if ("Name".equals(column.getId())) {
        final TreeColumn treeColumn = col.getColumn();
        treeColumn.addSelectionListener(new SelectionAdapter() {

          @Override
          public void widgetSelected(SelectionEvent e) {
            Tree tree = viewer.getTree();
            tree.setSortColumn(treeColumn);
            int direction = tree.getSortDirection();
            if (direction == SWT.NONE) {
              tree.setSortDirection(SWT.UP);
            }
            else if (direction == SWT.UP) {
              tree.setSortDirection(SWT.DOWN);
            }
            else if (direction == SWT.DOWN) {
              tree.setSortDirection(SWT.UP);
            }
            else {
              tree.setSortDirection(SWT.NONE);
            }
            viewer.refresh();
          }
        });
      }
    }

    viewer.setContentProvider(model);
    viewer.getControl().setLayoutData(
        new GridData(GridData.FILL_BOTH));

    // Spreads the spare client width over the columns in proportion to their current widths
    viewer.getTree().addListener(SWT.Resize, new Listener() {
      public void handleEvent(Event event) {
        Tree tree = viewer.getTree();
        int columnCount = tree.getColumnCount();
        if (columnCount == 0)
          return;
        Rectangle area = tree.getClientArea();
        final int totalAreaWidth = area.width;
        final int lineWidth = tree.getGridLineWidth();
        // One grid line lies between each pair of columns, hence columnCount - 1.
        int totalGridLineWidth = (columnCount - 1) * lineWidth;
        int totalColumnWidth = 0;
        for (TreeColumn column : tree.getColumns()) {
          totalColumnWidth += column.getWidth();
        }
        // Negative when the tree shrinks, so the same loop then takes width away.
        int diff = totalAreaWidth - (totalColumnWidth + totalGridLineWidth);
        for (TreeColumn column : tree.getColumns()) {
          // Each column gets a share of diff by its width, truncated. For example, a client width
          // of 500, columns of 100 and 300 and line width 1 give diff 99; the columns gain 24 and
          // 74, and the leftover pixel is not handed out.
          final int pixels = (int) (diff * (column.getWidth() * 1.0f / totalColumnWidth));
          IModelTableColumn col = (IModelTableColumn) column.getData(IModelTableColumn.COLUMN_DATA);
          // The configured width from the model acts as a floor, so shrinking stops there.
          column.setWidth(Math.max(col.getWidth(), column.getWidth() + pixels));
        }
      }
    });
    ColumnViewerToolTipSupport.enableFor(viewer);
    // Footer with a minimum height of 250 holds a bold name label and a description label with an
    // 80-pixel height hint.
    final Composite footerComp = new Composite(this, SWT.BORDER);
    footerComp.setLayout(new GridLayout(1, true));
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.minimumHeight = 250;
    footerComp.setLayoutData(data);
    final Label propertyNameLbl = new Label(footerComp, SWT.WRAP);
    propertyNameLbl.setFont(SWTResourceManager.getBoldFont(propertyNameLbl.getFont()));
    propertyNameLbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    final Label descriptionLbl = new Label(footerComp, SWT.WRAP);
    GridData gd_descriptionLbl = new GridData(GridData.FILL_HORIZONTAL);
    gd_descriptionLbl.heightHint = 80;
    descriptionLbl.setLayoutData(gd_descriptionLbl);
    // Shows the first selected element's name and description. An empty selection, or a null name
    // or description, blanks the label.
    viewer.addSelectionChangedListener(new ISelectionChangedListener() {

      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        ISelection selection = event.getSelection();
        String val = "";
        String name = "";
        boolean propertySelected = !selection.isEmpty();
        if (propertySelected) {
          IStructuredSelection sel = (IStructuredSelection) selection;
          ModelProperty property = (ModelProperty) sel.getFirstElement();
          val = property.getDescription();
          name = property.getName();
        }
        propertyNameLbl.setText((name != null) ? name : "");
        descriptionLbl.setText((val != null) ? val : "");
      }
    });

    // Paired with the dispose listener below, so the provider stops calling back into this widget
    // once it is disposed.
    model.addModelNotificationListeners(this);

    addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        model.removeModelNotificationListeners(PropertyViewerUI.this);
      }
    });
  }

  /**
   * Builds two push items whose data starts unset. An unset expand item counts as collapsed and an
   * unset group item counts as ungrouped, so the first click on either expands or groups.
   */
  private ToolBar addToolBar() {

    ToolBar toolbar = new ToolBar(this, SWT.HORIZONTAL);
    toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    expandCollapseItem = new ToolItem(toolbar, SWT.PUSH);
    expandCollapseItem.setImage(SWTResourceManager.getImage(this.getClass(), "expand.png"));
    expandCollapseItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // TRUE means the tree is expanded, so this click collapses; null or FALSE expands.
        Boolean expanded = (Boolean) expandCollapseItem.getData();
        if (Boolean.TRUE.equals(expanded)) {
          collapseAll();
        }
        else {
          expandAll();
        }
      }
    });

    groupUngroupItem = new ToolItem(toolbar, SWT.PUSH);
    groupUngroupItem.setImage(SWTResourceManager.getImage(this.getClass(), "group.png"));
    groupUngroupItem.setToolTipText("Group");
    groupUngroupItem.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // The item's data holds what the next click does: FALSE ungroups, and anything else,
        // including unset, groups.
        Boolean groupAll = (Boolean) groupUngroupItem.getData();
        if (!Boolean.FALSE.equals(groupAll)) {
          groupProperties();
        }
        else {
          ungroupProperties();
        }
      }
    });

    return toolbar;
  }

  /**
   * Also called from groupProperties and addProperties; it sets data TRUE so the next click
   * collapses.
   */
  public void expandAll() {
    viewer.expandAll();
    expandCollapseItem.setData(true);
    expandCollapseItem.setImage(SWTResourceManager.getImage(this.getClass(), "collapse.png"));
    expandCollapseItem.setToolTipText("Collapse All");
  }

  public void collapseAll() {
    viewer.collapseAll();
    expandCollapseItem.setData(false);
    expandCollapseItem.setImage(SWTResourceManager.getImage(this.getClass(), "expand.png"));
    expandCollapseItem.setToolTipText("Expand All");
  }

  /**
   * Groups in the model, expands every node and enables the expand/collapse button. Data FALSE
   * makes the next click ungroup.
   */
  public void groupProperties() {
    model.group();
    expandAll();
    groupUngroupItem.setData(false);
    groupUngroupItem.setImage(SWTResourceManager.getImage(this.getClass(), "ungroup.png"));
    groupUngroupItem.setToolTipText("Ungroup All");
    expandCollapseItem.setEnabled(true);
  }

  /**
   * Leaves the expand item's data and image as they were and only disables it, until
   * groupProperties enables it again.
   */
  public void ungroupProperties() {
    model.ungroup();
    groupUngroupItem.setData(true);
    groupUngroupItem.setImage(SWTResourceManager.getImage(this.getClass(), "group.png"));
    groupUngroupItem.setToolTipText("Group All");
    expandCollapseItem.setEnabled(false);
  }

  /**
   * Does the same as loadProperties. Neither touches the viewer directly: the viewer gets its
   * input only in notifysetInput.
   */
  protected void loadPropertiesIntoViewer(Collection<ModelProperty> allProperties) {
    model.setInput(allProperties);
  }

  /**
   * Stores the model column under COLUMN_DATA so the resize listener can read back its width
   * floor. Only editable columns get editing support.
   */
  private TreeViewerColumn createTreeViewerColumn(TreeViewer viewer, final IModelTableColumn col) {
    final TreeViewerColumn viewerCol = new TreeViewerColumn(viewer, SWT.NONE);
    final TreeColumn treeTableCol = viewerCol.getColumn();
    treeTableCol.setMoveable(col.isMovable());
    treeTableCol.setText(col.getName());
    treeTableCol.setWidth(col.getWidth());
    viewerCol.getColumn().setData(IModelTableColumn.COLUMN_DATA, col);
    viewerCol.setLabelProvider(new DefaultCellLabelProvider<ModelProperty>(
        model, viewerCol));
    if (col.isEditable()) {
      viewerCol.setEditingSupport(getEditingSupport(viewer, col));
    }
    return viewerCol;
  }

  /**
   * Protected, so a subclass can return its own editing support for each editable column.
   */
  protected ModelTableColumnEditingSupport<ModelProperty> getEditingSupport(TreeViewer viewer,
      IModelTableColumn col) {
    return new ModelTableColumnEditingSupport<ModelProperty>(col, model, viewer);
  }

  public void loadProperties(Collection<ModelProperty> properties) {
    model.setInput(properties);
  }

  /**
   * Expands the whole tree after adding, so new rows are visible even in grouped mode.
   */
  public void addProperties(List<ModelProperty> properties) {
    model.add(properties);
    expandAll();
  }

  /**
   * A null list is ignored; an empty list is still passed to the model.
   */
  public void removeProperties(List<ModelProperty> properties) {
    if (properties == null)
      return;
    model.remove(properties);
  }

  /**
   * Clears by handing the model a null input.
   */
  public void clearProperties() {
    model.setInput(null);
  }

  /**
   * Clearing exclude puts the toolbar back into the grid layout; layout(true) then recomputes the
   * positions.
   */
  public void showToolbar() {
    toolbar.setVisible(true);
    ((GridData)toolbar.getLayoutData()).exclude = false;
    layout(true);
  }

  /**
   * Excluding the toolbar from the grid makes it take no space as well as become invisible.
   */
  public void hideToolbar() {
    toolbar.setVisible(false);
    ((GridData)toolbar.getLayoutData()).exclude = true;
    layout(true);
  }
  /**
   * Logs the change to standard output only; the viewer is not refreshed here.
   */
  @Override
  public void notifyUpdate(ModelProperty element, Object oldValue, Object newValue) {
    System.out.println(new StringBuilder(" notifyUpdate() ")
        .append(" propertyName:").append(element.getName()).append("    oldValue:")
        .append(oldValue).append(" newValue:").append(newValue).toString());
  }

  /**
   * The only place the viewer's input is set, so loaded collections reach the tree here.
   */
  @Override
  public void notifysetInput(Collection<ModelProperty> allProperties) {
    viewer.setInput(allProperties);
  }

  public <T> T queryPropertyValue(String path) {
    return model.queryPropertyValue(path);
  }

  @Override
  public void notifyRemove(Collection<ModelProperty> properties) {
    viewer.remove(properties.toArray());
    viewer.refresh();
  }

  @Override
  public void notifyAdd(Collection<ModelProperty> properties) {
    viewer.refresh();   
  }

  /**
   * Clearing the selection after refresh also blanks the footer through the selection listener.
   */
  @Override
  public void refresh() {
    viewer.refresh();
    viewer.setSelection(StructuredSelection.EMPTY); 
  }
  /**
   * Logs the failure to standard output only; no message is shown in the UI.
   */
  @Override
  public void notifyUpdateFailure(ModelProperty element, String errorMsg) {
    System.out.println(new StringBuilder(" notifyUpdateFailure() ")
    .append(" propertyName:").append(element.getName())
    .append("    errMsg:")
    .append(errorMsg).toString());    
 }
}
