package org.eclipse.ui;

import org.eclipse.jface.preference.IPreferencePage;

/**
 * Plain stand-in of the host's workbench preference page: a JFace page that is given the workbench.
 */
public interface IWorkbenchPreferencePage extends IPreferencePage {

    void init(IWorkbench workbench);
}
