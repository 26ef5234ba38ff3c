/*
 * Shows a modal checklist of a connection's object names and reports the user's choice through
 * callbacks. selectCustomScope gets an execution context from the caller's function and lists the
 * names of that context's data source objects. It pre-checks the ids stored in the settings and,
 * once the dialog closes, passes the checked names to onSelect on OK or runs onCancel otherwise.
 * It never writes the choice into the settings itself.
 */
package org.renranex.dbeaver.ui.ai.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.renranex.dbeaver.model.DBPDataSource;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.DBPNamedObject;
import org.renranex.dbeaver.model.ai.AIContextSettingsDataSource;
import org.renranex.dbeaver.model.exec.DBCExecutionContext;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.ai.internal.AIUIMessages;

public final class AIChatUtils {

    private AIChatUtils() {
    }

    /**
     * Lets the user check the objects of the connection's database that make up its custom scope.
     * An object's id is its name. The settings' custom object ids start checked; OK hands the
     * checked ids to onSelect, Cancel runs onCancel when one is given.
     */
    public static void selectCustomScope(
        Shell shell,
        AIContextSettingsDataSource settings,
        DBPDataSourceContainer dataSourceContainer,
        Function<DBPDataSource, DBCExecutionContext> contextProvider,
        Runnable onCancel,
        Consumer<List<String>> onSelect
    ) {
        DBCExecutionContext context = contextProvider.apply(dataSourceContainer.getDataSource());
        List<String> objectIds = context.getDataSource().getObjects().stream().map(DBPNamedObject::getName).toList();
        // This is a mutable copy that seeds the initial checks and is refilled by okPressed, so it
        // is also the list handed to onSelect. Stored ids that match no object are never shown
        // checked and are dropped on OK.
        List<String> checkedIds = new ArrayList<>(Arrays.asList(settings.getCustomObjectIds()));
        Dialog dialog = new Dialog(shell) {
            private CheckboxTableViewer objectsViewer;

            @Override
            protected void configureShell(Shell newShell) {
                super.configureShell(newShell);
                newShell.setText(AIUIMessages.ai_custom_scope_dialog_title + " - " + dataSourceContainer.getName());
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                Composite area = (Composite) super.createDialogArea(parent);
                UIUtils.createLabel(area, AIUIMessages.ai_custom_scope_dialog_message);
                objectsViewer = CheckboxTableViewer.newCheckList(area, SWT.BORDER | SWT.V_SCROLL);
                GridData data = new GridData(GridData.FILL_BOTH);
                data.heightHint = 200;
                objectsViewer.getTable().setLayoutData(data);
                objectsViewer.setContentProvider(ArrayContentProvider.getInstance());
                // Input is the list of names, so each row's element is the name itself.
                objectsViewer.setInput(objectIds);
                objectsViewer.setCheckedElements(checkedIds.toArray());
                return area;
            }

            @Override
            protected void okPressed() {
                checkedIds.clear();
                // The list is rebuilt in objectIds order, not click order: checking orders and
                // then customers still yields [customers, orders] when the objects are listed that
                // way.
                objectIds.stream().filter(objectsViewer::getChecked).forEach(checkedIds::add);
                // This closes the dialog with return code OK, which open() reports below.
                super.okPressed();
            }
        };
        // open() returns only after the dialog closes, so checkedIds already holds the result
        // here. Any close other than OK, including closing the window, takes the cancel branch.
        if (dialog.open() == Window.OK) {
            onSelect.accept(checkedIds);
        } else if (onCancel != null) {
            onCancel.run();
        }
    }
}
