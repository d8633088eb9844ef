package com.ixdezo.gui.proptable;

import com.ixdezo.gui.proptable.model.IContentModel;
import com.ixdezo.gui.proptable.model.IModelTableColumn;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Paints a cell with the text, image, colours and font the content model gives for the column.
 * The column is the IModelTableColumn stored under IModelTableColumn.COLUMN_DATA on the tree
 * column.
 *
 * @param <T> the element type
 */
public class DefaultCellLabelProvider<T> extends CellLabelProvider {

    private IContentModel<T> model;
    private TreeViewerColumn viewerColumn;

    public DefaultCellLabelProvider(IContentModel<T> model, TreeViewerColumn viewerColumn) {
        this.model = model;
        this.viewerColumn = viewerColumn;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void update(ViewerCell cell) {
        T element = (T) cell.getElement();
        IModelTableColumn column = (IModelTableColumn) viewerColumn.getColumn().getData(IModelTableColumn.COLUMN_DATA);
        cell.setText(model.getText(column, element));
        cell.setImage(model.getImage(column, element));
        cell.setBackground(model.getBackground(column, element));
        cell.setForeground(model.getForeground(column, element));
        cell.setFont(model.getFont(column, element));
    }
}
