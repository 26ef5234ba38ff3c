package org.renranex.dbeaver.ui.navigator.dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.runtime.DBWorkbench;

/**
 * Plain stand-in of the host's connection chooser: lists with a check box each the connections of
 * the workspace's projects that pass both filters; OK returns the checked ones.
 */
public class SelectDataSourceDialog extends Dialog {

    private final Predicate<DBPProject> projectFilter;
    private final Predicate<DBPDataSourceContainer> connectionFilter;
    private final List<DBPDataSourceContainer> selected = new ArrayList<>();
    private Table table;

    private SelectDataSourceDialog(Shell shell, Predicate<DBPProject> projectFilter, Predicate<DBPDataSourceContainer> connectionFilter) {
        super(shell);
        this.projectFilter = projectFilter;
        this.connectionFilter = connectionFilter;
    }

    public static SelectDataSourceDialog forMultipleConnections(
        Shell shell, Predicate<DBPProject> projectFilter, Predicate<DBPDataSourceContainer> connectionFilter) {
        return new SelectDataSourceDialog(shell, projectFilter, connectionFilter);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Select connections");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        table = new Table(area, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.heightHint = 200;
        data.widthHint = 300;
        table.setLayoutData(data);
        for (DBPProject project : DBWorkbench.getPlatform().getWorkspace().getProjects()) {
            if (!projectFilter.test(project)) {
                continue;
            }
            for (DBPDataSourceContainer connection : project.getDataSourceRegistry().getDataSources()) {
                if (connectionFilter.test(connection)) {
                    TableItem item = new TableItem(table, SWT.NONE);
                    item.setText(project.getName() + " / " + connection.getName());
                    item.setData(connection);
                }
            }
        }
        return area;
    }

    @Override
    protected void okPressed() {
        for (TableItem item : table.getItems()) {
            if (item.getChecked()) {
                selected.add((DBPDataSourceContainer) item.getData());
            }
        }
        super.okPressed();
    }

    public List<DBPDataSourceContainer> getSelectedDataSources() {
        return selected;
    }
}
