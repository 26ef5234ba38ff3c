package org.renranex.dbeaver.ui.controls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Plain stand-in of the host's column controller of a tree viewer: creates the added columns in
 * order, new ones at width 0, and answers by column index. Configuring recreates them at their widths.
 */
public class ViewerColumnController<COLUMN, ELEMENT> {

    private final TreeViewer viewer;
    private final List<ColumnInfo<COLUMN>> columns = new ArrayList<>();

    public ViewerColumnController(String id, ColumnViewer viewer) {
        this.viewer = (TreeViewer) viewer;
    }

    public void addColumn(String name, String description, int style, boolean defaultVisible, boolean required, CellLabelProvider labelProvider) {
        addColumn(name, description, style, defaultVisible, required, false, null, labelProvider, null);
    }

    public void addColumn(String name, String description, int style, boolean defaultVisible, boolean required, boolean numeric,
                          COLUMN userData, CellLabelProvider labelProvider, EditingSupport editingSupport) {
        columns.add(new ColumnInfo<>(name, description, style, userData, labelProvider, editingSupport));
    }

    public void createColumns(boolean pack) {
        for (ColumnInfo<COLUMN> info : columns) {
            TreeViewerColumn column = new TreeViewerColumn(viewer, info.style());
            column.getColumn().setText(info.name());
            column.getColumn().setToolTipText(info.description());
            column.getColumn().setWidth(0);
            column.setLabelProvider(info.labelProvider());
            if (info.editingSupport() != null) {
                column.setEditingSupport(info.editingSupport());
            }
            if (pack) {
                column.getColumn().pack();
            }
        }
    }

    public String getColumnName(int index) {
        return columns.get(index).name();
    }

    public COLUMN getColumnData(int index) {
        return columns.get(index).data();
    }

    public void setComparator(ViewerComparator comparator) {
        viewer.setComparator(comparator);
    }

    public void fillConfigMenu(IMenuManager menu) {
        menu.add(new Action("Configure columns") {
            @Override
            public void run() {
                configureColumns();
            }
        });
    }

    public boolean configureColumns() {
        Tree tree = viewer.getTree();
        int[] widths = Arrays.stream(tree.getColumns()).mapToInt(TreeColumn::getWidth).toArray();
        Arrays.stream(tree.getColumns()).forEach(TreeColumn::dispose);
        createColumns(false);
        for (int index = 0; index < widths.length; index++) {
            tree.getColumn(index).setWidth(widths[index]);
        }
        viewer.refresh();
        return true;
    }

    private record ColumnInfo<COLUMN>(String name, String description, int style, COLUMN data,
                                      CellLabelProvider labelProvider, EditingSupport editingSupport) {
    }

    /**
     * Orders by category only; within one category the input order is kept.
     */
    public static class DefaultComparator extends ViewerComparator {
        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            return Integer.compare(category(e1), category(e2));
        }
    }
}
