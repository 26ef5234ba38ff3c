package org.eclipse.ui;

/**
 * Plain stand-in of the host's workbench access: one workbench for the whole program.
 */
public final class PlatformUI {

    private static final IWorkbench WORKBENCH = new IWorkbench() {
    };

    private PlatformUI() {
    }

    public static IWorkbench getWorkbench() {
        return WORKBENCH;
    }
}
