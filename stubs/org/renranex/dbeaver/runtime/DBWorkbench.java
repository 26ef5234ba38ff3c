package org.renranex.dbeaver.runtime;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.navigator.DBNRoot;
import org.renranex.dbeaver.model.preferences.DBPPreferenceStore;

/**
 * Plain stand-in of the host's platform access: the in-memory workspace, the preference store, the
 * navigator root and the error box, all set up by the start.
 */
public final class DBWorkbench {

    private static DBPPlatform platform;
    private static DBPPlatformUI platformUI = new DBPPlatformUI();

    private DBWorkbench() {
    }

    public static DBPPlatform getPlatform() {
        return platform;
    }

    public static DBPPlatformUI getPlatformUI() {
        return platformUI;
    }

    public static void setPlatform(DBPPlatform platform, DBPPlatformUI platformUI) {
        DBWorkbench.platform = platform;
        DBWorkbench.platformUI = platformUI;
    }

    public record DBPPlatform(DBPWorkspace getWorkspace, DBPPreferenceStore getPreferenceStore, DBNModel getNavigatorModel) {
    }

    public record DBPWorkspace(List<DBPProject> getProjects) {
        public List<DBPProject> getVisibleProjects() {
            return getProjects.stream().filter(project -> !project.isHidden()).toList();
        }
    }

    public record DBNModel(DBNRoot getRoot) {
    }

    public static class DBPPlatformUI {
        public void showError(String title, String message, Throwable error) {
            MessageDialog.openError(Display.getCurrent().getActiveShell(), title, message == null ? error.getMessage() : message);
        }
    }
}
